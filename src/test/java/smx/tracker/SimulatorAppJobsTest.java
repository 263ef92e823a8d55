/*
 * Drives the simulator's editor application through the Tracker API and through its Swing
 * components, then checks that the edits reach measurements; it also covers privileges, exclusive
 * access and listeners. The helpers start the editor with startApplicationFrame and find its
 * window by title among the showing frames. They search the component tree for buttons and fields,
 * and work modal dialogs by clicking on the Swing thread while the test thread waits for the
 * dialog and fills it in. Tests that open the editor end in close, which waits for the window to
 * go before disconnecting. Several tests start from SimulatorJobsTest.atN1 and read points through
 * measure.
 */
package smx.tracker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import smx.tracker.event.CommandCompleteEvent;

/** Applications on the simulator, its editor window driven as a person would, access and listeners. */
class SimulatorAppJobsTest {

	/**
	 * Serves both as the application name given to startApplicationFrame and stopApplication, and
	 * as the frame title that editorWindow matches.
	 */
	static final String APP = "SimulatorAPI";

	static Tracker connect() throws TrackerException {
		Tracker trk = new Tracker("TrackerVectorSim");
		trk.setBlocking(true);
		trk.connect("127.0.0.1", "user", "");
		return trk;
	}

	/** Starts the editor and returns its tabbed pane with the given tab selected (a tab change shares the loaded data). */
	static JTabbedPane openEditor(Tracker trk, int tab) throws Exception {
		// await polls until the window shows, and the first JTabbedPane in depth-first order is
		// the editor's. invokeAndWait makes sure the tab is selected on the Swing thread before
		// this method returns.
		trk.startApplicationFrame(APP, "");
		JTabbedPane tabs = find(await(SimulatorAppJobsTest::editorWindow), JTabbedPane.class).get(0);
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tab));
		return tabs;
	}

	/**
	 * Returns null while no matching frame is showing, which await treats as not yet.
	 */
	static Frame editorWindow() {
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && APP.equals(f.getTitle())) return f;
		return null;
	}

	/** Stops the editor, waits for its window to go (so the next test finds only its own) and disconnects. */
	static void close(Tracker trk) throws Exception {
		// The finally block disconnects even when stopping the application or waiting for its
		// window fails.
		try {
			trk.stopApplication(APP);
			await(() -> editorWindow() == null);
		} finally {
			trk.disconnect();
		}
	}

	/**
	 * Polls up to 100 times, 50 ms apart, which gives roughly 5 s. Both null and Boolean.FALSE
	 * count as not yet; any other value is returned. So a Boolean supplier yields TRUE, and an
	 * object supplier yields the object itself.
	 */
	static <T> T await(Supplier<T> s) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			T t = s.get();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Walks depth-first and puts a parent before its children, including c itself when it matches.
	 */
	static <T extends Component> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) found.addAll(find(child, type));
		return found;
	}

	static AbstractButton button(Component c, String text) {
		// Matches the exact button text and takes the first match in tree order. get throws
		// NoSuchElementException when no button matches.
		return find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Clicks a button whose handler shows a modal dialog, works the dialog on the Swing thread, waits for the handler. */
	static void throughDialog(AbstractButton opener, Consumer<JDialog> work) throws Exception {
		// The click is posted with invokeLater because the handler blocks inside the modal dialog.
		// invokeAndWait would block the test thread until the dialog closed, and the dialog would
		// never be found. The latch counts down in finally, so the wait ends even when the handler
		// throws.
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				opener.doClick();
			} finally {
				done.countDown();
			}
		});
		// Takes the first showing JDialog that Window.getWindows lists.
		JDialog dialog = await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
			return null;
		});
		// Runs the dialog work on the Swing thread while the handler is still blocked in the modal
		// dialog; the modal loop keeps dispatching events. Closing the dialog lets the handler
		// return and release the latch.
		SwingUtilities.invokeAndWait(() -> work.accept(dialog));
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void chooseFile(AbstractButton opener, Path file) throws Exception {
		throughDialog(opener, d -> {
			JFileChooser chooser = find(d, JFileChooser.class).get(0);
			chooser.setSelectedFile(file.toFile());
			// Acts as if the user pressed the approve button, which closes the chooser dialog.
			chooser.approveSelection();
		});
	}

	static MeasurePointData[] measure(Tracker trk, int n) throws TrackerException {
		// The finally block stops the measurement even if the read throws, so the next
		// startMeasurePoint does not find one still running.
		trk.startMeasurePoint(new MeasureCfg(4, new NullFilter(), new NullStartTrigger(), new NullContinueTrigger()));
		try {
			return trk.readMeasurePointData(n);
		} finally {
			trk.stopMeasurePoint();
		}
	}

	/**
	 * Runs the call on a new thread and joins it. It returns whatever the call threw, or null if
	 * it completed. The one-element array carries the Throwable out of the lambda, which cannot
	 * assign a local variable.
	 */
	static Throwable inOtherThread(Executable e) throws InterruptedException {
		Throwable[] thrown = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				e.execute();
			} catch (Throwable x) {
				thrown[0] = x;
			}
		});
		t.start();
		t.join();
		return thrown[0];
	}

	@Test
	void startsTheEditorInItsOwnWindowAndStopsIt() throws Exception {
		Tracker trk = connect();
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		// Adds APP for every application event whatever its content, so the list counts events.
		trk.addApplicationListener(e -> events.add(APP));
		try {
			assertEquals(APP, trk.availableApplications()[0]);
			// Opens on tab 4, the last of the five tabs.
			JTabbedPane tabs = openEditor(trk, 4);
			Window frame = SwingUtilities.getWindowAncestor(tabs);
			assertTrue(frame.isShowing());
			assertEquals(5, tabs.getTabCount());
			assertArrayEquals(new String[] { APP }, trk.startedApplications());
			// Disconnecting is refused while an application runs, and the connection stays up.
			assertThrows(InterfaceBusyException.class, trk::disconnect);
			assertTrue(trk.connected());

			trk.stopApplication(APP);
			// Waits until the frame is disposed, not just hidden.
			await(() -> !frame.isDisplayable());
			// With nothing started, startedApplications returns null rather than an empty array.
			assertNull(trk.startedApplications());
			assertEquals(List.of(APP, APP), events); // start, then stop
			assertThrows(ApplicationFailedException.class, () -> trk.startApplicationFrame("NoSuchApp", ""));
		} finally {
			close(trk);
		}
	}

	@Test
	void movingANestOrTheTrackerInTheEditorMovesTheMeasuredPoint() throws Exception {
		Tracker trk = SimulatorJobsTest.atN1(); // T1 in N1 at (2,0,0)
		try {
			JTabbedPane tabs = openEditor(trk, 1);
			assertTrue(trk.targetPresent());
			// N1 is the first nest; move it by (0, 0.5, 0) to (2, 0.5, 0)
			throughDialog(button(tabs.getComponentAt(1), "Move Relative..."), d -> {
				// Only the second field is set, giving the y component of the move.
				find(d, JTextField.class).get(1).setText("0.5");
				button(d, "OK").doClick();
			});
			MeasurePointData p = measure(trk, 1)[0];
			assertEquals(0, p.status());
			// Worked numbers: azimuth atan2(0.5, 2.0) ≈ 0.245 rad, zenith π/2 because z stays 0,
			// and distance hypot(2.0, 0.5) = √4.25 ≈ 2.062.
			assertEquals(Math.atan2(0.5, 2.0), p.azimuth(), 1e-3);
			assertEquals(Math.PI / 2, p.zenith(), 1e-3);
			assertEquals(Math.hypot(2.0, 0.5), p.distance(), 1e-3);
			// Sim1, the first tracker, moved by (0.5, 0, 0) sees N1 at (1.5, 0.5, 0)
			SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(0));
			throughDialog(button(tabs.getComponentAt(0), "Move Relative..."), d -> {
				// Here the first field is set, giving the x component of the tracker's move.
				find(d, JTextField.class).get(0).setText("0.5");
				button(d, "OK").doClick();
			});
			p = measure(trk, 1)[0];
			// Worked numbers: azimuth atan2(0.5, 1.5) ≈ 0.322 rad and distance √2.5 ≈ 1.581. The
			// nest keeps its earlier offset while the tracker moves.
			assertEquals(Math.atan2(0.5, 1.5), p.azimuth(), 1e-3);
			assertEquals(Math.hypot(1.5, 0.5), p.distance(), 1e-3);
		} finally {
			close(trk);
		}
	}

	@Test
	void aTargetBlockedInTheEditorIsNotAcquired() throws Exception {
		Tracker trk = SimulatorJobsTest.atN1();
		try {
			JTabbedPane tabs = openEditor(trk, 2);
			assertTrue(trk.targetPresent());
			// T1 is the first target
			SwingUtilities.invokeAndWait(() -> button(tabs.getComponentAt(2), "Toggle Block").doClick());
			assertFalse(trk.targetPresent());
			// Pointing straight at N1 again does not bring the target back, so the block lasts
			// through a move.
			trk.move(0.0, Math.PI / 2, 2.0, false);
			assertFalse(trk.targetPresent());
		} finally {
			close(trk);
		}
	}

	@Test
	void materialTemperatureSetInItsDialogReachesTheSimulator() throws Exception {
		Tracker trk = connect();
		try {
			JTabbedPane tabs = openEditor(trk, 3);
			AbstractButton modify = button(tabs.getComponentAt(3), "Modify");
			throughDialog(modify, d -> {
				// The first field holds the temperature.
				find(d, JTextField.class).get(0).setText("23.5");
				((JCheckBox) button(d, "Manual Value")).setSelected(true); // status 64 is still good
				button(d, "OK").doClick();
			});
			assertEquals(23.5, trk.measureMaterialTemperature().temperature());
			throughDialog(modify, d -> {
				((JCheckBox) button(d, "Hardware Error")).setSelected(true);
				button(d, "OK").doClick();
			});
			assertThrows(InternalDeviceFailureException.class, trk::measureMaterialTemperature);
		} finally {
			close(trk);
		}
	}

	@Test
	void noiseSetInItsDialogReachesTheSimulator() throws Exception {
		Tracker trk = SimulatorJobsTest.atN1();
		try {
			JTabbedPane tabs = openEditor(trk, 4);
			// angular, radial, transverse, temperature: only radial noise, 1 cm
			throughDialog(button(tabs.getComponentAt(4), "Modify..."), d -> {
				List<JTextField> fields = find(d, JTextField.class);
				// A radial noise of 0.01 gives spread in distance only, with no angular noise.
				String[] values = { "0", "0.01", "0", "0" };
				for (int i = 0; i < 4; i++) fields.get(i).setText(values[i]);
				button(d, "OK").doClick();
			});
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (MeasurePointData p : measure(trk, 10)) {
				// Each point lies within 1 cm of 2 m. The zenith holds to 1e-9 because the angular
				// noise is zero.
				assertEquals(2.0, p.distance(), 0.01);
				assertEquals(Math.PI / 2, p.zenith(), 1e-9);
				min = Math.min(min, p.distance());
				max = Math.max(max, p.distance());
			}
			// A spread above 2 mm across ten points shows that the noise was applied.
			assertTrue(max - min > 0.002, "spread " + (max - min));
		} finally {
			close(trk);
		}
	}

	@Test
	void theEditorOpensAndSavesADataFile(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("editor-in.dat"), out = dir.resolve("editor-out.dat");
		Files.writeString(in, String.join("\n",
				"TRACKER \"Sim9\" 127.0.0.1 0 0 0 0 0 0",
				"NEST \"N9\" 1.0 2.0 3.0 \"T9\"",
				"TARGET \"T9\" \"N9\" YES",
				"MATERIAL_TEMP 21.5 64",
				"NOISE 0.1 0.2 0.3 0.4",
				"COORDINATE_SYSTEM_TYPE 0", ""));
		// temp.dat in the working directory is the simulator's data file. Its text is kept and
		// written back in finally, because Save and Open change what the simulator works from.
		Path data = Path.of("temp.dat");
		String original = Files.readString(data);
		Tracker trk = connect();
		try {
			Component general = openEditor(trk, 4).getComponentAt(4);
			// Save before any Open writes the loaded temp.dat back
			SwingUtilities.invokeLater(() -> button(general, "Save").doClick());
			// The Save click is posted without waiting, and the file is polled until it holds
			// Sim2's TRACKER line. An IOException during a read returns null, so polling simply
			// continues.
			await(() -> {
				try {
					return Files.readString(data).contains("TRACKER \"Sim2\" 127.0.0.2 1.0 1.0 0.0 0.0 0.0 0.0 ");
				} catch (IOException e) {
					return null;
				}
			});
			chooseFile(button(general, "Open..."), in);
			chooseFile(button(general, "Save As..."), out);
			String saved = Files.readString(out);
			// The saved form writes numbers with one decimal, so 0 becomes 0.0, and ends the
			// TRACKER and NOISE lines with a space. Either a newline or the platform line
			// separator is accepted after each line.
			for (String line : new String[] { "TRACKER \"Sim9\" 127.0.0.1 0.0 0.0 0.0 0.0 0.0 0.0 ",
					"NEST \"N9\" 1.0 2.0 3.0 \"T9\"", "TARGET \"T9\" \"N9\" YES", "MATERIAL_TEMP 21.5 64",
					"NOISE 0.1 0.2 0.3 0.4 ", "COORDINATE_SYSTEM_TYPE 0" })
				assertTrue(saved.contains(line + "\n") || saved.contains(line + System.lineSeparator()), line + " in\n" + saved);
		} finally {
			// The data file is restored before close, still inside finally.
			Files.writeString(data, original);
			close(trk);
		}
	}

	@Test
	void onlyStandardPrivilegeIsGranted() throws Exception {
		Tracker trk = connect();
		try {
			assertTrue(trk.standardPrivilege());
			assertFalse(trk.adminPrivilege());
			assertFalse(trk.factoryPrivilege());
		} finally {
			trk.disconnect();
		}
	}

	@Test
	void exclusiveAccessKeepsOtherThreadsOut() throws Exception {
		Tracker trk = connect();
		try {
			// Exclusive access is tied to the calling thread. Another thread gets
			// InterfaceBusyException, while this thread's call still runs and reports no target.
			trk.setExclusiveAccess();
			try {
				assertInstanceOf(InterfaceBusyException.class, inOtherThread(trk::targetPresent));
				assertFalse(trk.targetPresent());
			} finally {
				// Cleared in finally so that disconnect and later calls from any thread are not
				// refused; afterwards the other thread's call completes without throwing.
				trk.clearExclusiveAccess();
			}
			assertNull(inOtherThread(trk::targetPresent));
		} finally {
			trk.disconnect();
		}
	}

	@Test
	void busyConnectAndCommandCompleteListenersFireForANonBlockingConnectAndMove() throws Exception {
		// setBlocking is not called, so connect and move return at once and report through
		// listeners.
		Tracker trk = new Tracker("TrackerVectorSim");
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		BlockingQueue<CommandCompleteEvent> completed = new LinkedBlockingQueue<>();
		// Counts the four events a connect fires, so the test can wait for all of them before
		// checking their order.
		CountDownLatch four = new CountDownLatch(4);
		trk.addBusyListener(e -> { events.add("busy " + e.isCommandBusy()); four.countDown(); });
		trk.addConnectListener(e -> { events.add("connect " + e.isConnected()); four.countDown(); });
		trk.addCommandCompleteListener(e -> { events.add("complete"); completed.add(e); four.countDown(); });
		trk.connect("127.0.0.1", "user", ""); // not blocking: returns at once
		try {
			assertTrue(four.await(10, TimeUnit.SECONDS));
			assertEquals(List.of("busy true", "connect true", "complete", "busy false"), events);
			// take does not wait here, because the latch has already seen the complete event.
			assertNull(completed.take().getException());
			trk.move(0.0, Math.PI / 2, 2.0, false); // returns at once too, and fails: the motors are off
			assertInstanceOf(MotorStateException.class, completed.poll(10, TimeUnit.SECONDS).getException());
		} finally {
			// Switching to blocking first makes disconnect finish before the test ends.
			trk.setBlocking(true);
			trk.disconnect();
		}
	}
}
