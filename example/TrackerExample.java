import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import smx.tracker.AverageFilter;
import smx.tracker.MeasureCfg;
import smx.tracker.MeasurePointData;
import smx.tracker.NullContinueTrigger;
import smx.tracker.NullStartTrigger;
import smx.tracker.Tracker;
import smx.tracker.TrackerException;

/**
 * Drives a tracker through the library: connect, initialize, point at a target, measure a few
 * points and, with --editor, open the simulator's editor until its window is closed.
 * <p>
 * Run from the repository root (the simulator reads ./temp.dat):
 * <pre>java -cp target/classes example/TrackerExample.java [TrackerClass address] [--editor]</pre>
 * The default is TrackerVectorSim at 127.0.0.1, the first tracker of temp.dat.
 */
public class TrackerExample {

	public static void main(String[] args) throws Exception {
		try {
			run(args);
		} catch (TrackerException e) {
			// thrown on the library's worker thread: its message says what failed
			System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
			// Exit status 1 marks a tracker failure; any other exception propagates out of main.
			System.exit(1);
		}
	}

	static void run(String[] args) throws Exception {
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		// remove returns true only if "--editor" was present and drops its first occurrence, so
		// the flag may come anywhere and the remaining arguments keep their order.
		boolean editor = rest.remove("--editor");
		String trackerClass = rest.size() > 0 ? rest.get(0) : "TrackerVectorSim";
		String address = rest.size() > 1 ? rest.get(1) : "127.0.0.1";

		Tracker trk = new Tracker(trackerClass);
		trk.setBlocking(true);
		trk.connect(address, "user", "");
		System.out.println("Connected to " + trackerClass + " at " + address);

		System.out.println("Initializing (30 s on the simulator)...");
		trk.initialize();

		// nest N1 of temp.dat lies 2 m along x: azimuth 0, zenith pi/2
		trk.move(0.0, Math.PI / 2, 2.0, false);
		System.out.println("Target present: " + trk.targetPresent());

		trk.startMeasurePoint(new MeasureCfg(1000, new AverageFilter(), new NullStartTrigger(), new NullContinueTrigger()));
		for (MeasurePointData p : trk.readMeasurePointData(3))
			System.out.printf("azimuth %.6f rad  zenith %.6f rad  distance %.6f m  status %d%n",
					p.azimuth(), p.zenith(), p.distance(), p.status());
		trk.stopMeasurePoint();

		if (editor) {
			// One count, so the first event reporting that the application stopped releases await.
			CountDownLatch closed = new CountDownLatch(1);
			trk.addApplicationListener(e -> {
				if (!e.isRunning())
					closed.countDown();
			});
			trk.startApplicationFrame("SimulatorAPI", "");
			System.out.println("Editor open; close its window to finish.");
			// Blocks until the editor window closes, with no timeout.
			closed.await();
		}

		// Reached only when nothing was thrown; after a TrackerException, main exits without
		// disconnecting.
		trk.disconnect();
		System.out.println("Disconnected");
	}
}
