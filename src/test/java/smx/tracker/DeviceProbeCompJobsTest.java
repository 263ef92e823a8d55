/*
 * Drives the Tracker client against a device process that DeviceStandIn starts anew for each test,
 * covering probe lists and probe buttons, six-DOF point angles and tip calibration, an empty
 * diagnostic history, factory connections, headless compensations and AAC runs, and a dropped
 * control connection. Each test holds its device in try-with-resources, so the process is stopped
 * even when an assertion fails. Each test connects in blocking mode through connect and sets
 * device state by writing tags with writeOneTimeData. Some behaviour depends on tags the client
 * takes up only when it connects, so those tests call reconnectWith before they assert.
 */
package smx.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import smx.tracker.event.ProbeButtonEvent;

/**
 * Probes, six-DOF points and tip calibration, factory access, headless compensation, reconnect and an
 * empty TrackerCypher history through the Tracker API against the device stand-in
 * (stubs/TrackerDeviceStandIn.java) on ADDRESS:21; CompIT is stubs/compit/CompITStandIn.java.
 */
class DeviceProbeCompJobsTest {

	/**
	 * Every test starts its device process and connects on this one address. DeviceStandIn fails
	 * when the port is already taken, so two tests of this class cannot each hold a device at the
	 * same time.
	 */
	private static final String ADDRESS = "127.0.0.4";

	/**
	 * Blocking is switched on before connect, so connect returns only once the connection is made.
	 * The password is empty, and the user name selects the login, either user or factory.
	 */
	private static Tracker connect(String type, String user) throws TrackerException {
		Tracker trk = new Tracker(type);
		trk.setBlocking(true);
		trk.connect(ADDRESS, user, "");
		return trk;
	}

	/**
	 * Builds the one-element array of unsigned 32-bit tags that writeOneTimeData takes. The value
	 * array passed with it must hold a long at the same index.
	 */
	private static DataTag[] u32(String tag) {
		return new DataTag[] { new DataTagUnsigned32(tag) };
	}

	/** Writes a tag the client reads when it connects, and connects again. */
	private static void reconnectWith(Tracker trk, String tag, long value) throws TrackerException {
		trk.writeOneTimeData(u32(tag), new Object[] { value });
		trk.disconnect();
		trk.connect(ADDRESS, "user", "");
	}

	@Test
	void sixDofTrackerKeepsProbesAndReportsProbeButtons() throws Exception {
		// Each test gets a new device process, so tags written by an earlier test do not carry
		// over.
		try (DeviceStandIn dev = new DeviceStandIn("TrackerCypher", ADDRESS)) {
			Tracker trk = connect("TrackerCypher", "user");
			// Before the serial-type tag is rewritten, the device does not report six-DOF. After
			// the reconnect, 0x21 & 0x20 = 0x20 is nonzero, so the capability appears.
			assertFalse(trk.sixDofCapable());
			reconnectWith(trk, "system.serial_type.value", 0x21); // bit 0x20: six-DOF
			assertTrue(trk.sixDofCapable());

			// A six-DOF tracker starts with exactly one probe, the standard one. A probe given to
			// addProbe appears at the next index and reports the CUSTOM type.
			Probe[] probes = trk.availableProbes();
			assertEquals(1, probes.length);
			assertEquals(Probe.STANDARD, probes[0].type());
			trk.addProbe(new Probe("Tip", trk.probeAdapter(), 0.003));
			Probe added = trk.availableProbes()[1];
			assertEquals(Probe.CUSTOM, added.type());
			// The setters change only the local Probe. The change reaches the device through
			// modifyProbe, and reading availableProbes again confirms the new name and diameter.
			added.setName("Tip2");
			added.setDiameter(0.004);
			trk.modifyProbe(added);
			probes = trk.availableProbes();
			assertEquals(2, probes.length);
			assertEquals("Tip2", probes[1].getName());
			assertEquals(0.004, probes[1].getDiameter());
			trk.removeProbe(probes[1]);
			assertEquals(1, trk.availableProbes().length);

			// Listener calls arrive on another thread, so they go through a blocking queue. poll
			// waits up to 10 s for each press or release and returns null on timeout.
			BlockingQueue<ProbeButtonEvent> events = new LinkedBlockingQueue<>();
			trk.startAsync();
			trk.addProbeButtonListener(events::add);
			trk.writeOneTimeData(u32("sixdof.probe_adapter.user_button.3.value"), new Object[] { 1L }); // pressed
			ProbeButtonEvent press = events.poll(10, TimeUnit.SECONDS);
			assertEquals(2, press.getButtonID()); // buttons 1 to 4 are 0 to 3
			assertEquals(1, press.getState());
			trk.writeOneTimeData(u32("sixdof.probe_adapter.user_button.3.value"), new Object[] { 0L }); // released
			assertEquals(0, events.poll(10, TimeUnit.SECONDS).getState());
			// Asynchronous delivery is stopped before the disconnect that precedes the factory
			// login.
			trk.stopAsync();
			trk.disconnect();

			trk.connect(ADDRESS, "factory", ""); // probe calls go over the connection factoryConnect opens
			// The factory connection that the factory login opened is closed and then opened
			// again. availableProbes still lists one probe, because the probe added earlier was
			// removed on this same device.
			trk.factoryDisconnect();
			trk.factoryConnect(ADDRESS, "factory", "");
			assertEquals(1, trk.availableProbes().length);
			trk.disconnect();
		}
	}

	@Test
	void sixDofPointsCarryTheProbeAnglesAndTheTipCalibrationIsTheSamplesMean() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerCypher", ADDRESS)) {
			Tracker trk = connect("TrackerCypher", "user");
			// No reconnect follows this write, because reconnectWith on the next line reconnects
			// and both tags are taken up then.
			trk.writeOneTimeData(u32("system.serial_type.value"), new Object[] { 0x21L }); // six-DOF
			reconnectWith(trk, "system.version.mcu_firmware.num.value", 0x02090000L);
			// The target type is switched to six-DOF before measuring. The three rotation tags are
			// seeded so that measured points can be checked for echoing them back.
			trk.changeTargetType(new SixDofTargetType());
			DataTag[] angles = { new DataTagDouble("target.sixdof.a.value"), new DataTagDouble("target.sixdof.b.value"),
					new DataTagDouble("target.sixdof.c.value") };
			trk.writeOneTimeData(angles, new Object[] { 0.5, -0.25, 1.5 });

			// Foreground measurement uses a StdDevFilter and a 0.02 s interval trigger.
			// readMeasurePointData(1) waits for the first point.
			trk.startMeasurePoint(new MeasureCfg(5, new StdDevFilter(), new NullStartTrigger(), new IntervalTrigger(0.02)));
			MeasurePointData point = trk.readMeasurePointData(1)[0];
			trk.stopMeasurePoint();
			// Blocking is set before the background run starts, so readBkndMeasurePointData waits
			// for a point.
			trk.setBkndMeasureBlocking(true);
			trk.startBkndMeasurePoint(new MeasureCfg(1, new NullFilter(), new NullStartTrigger(), new NullContinueTrigger()));
			MeasurePointData bknd = trk.readBkndMeasurePointData(1)[0];
			trk.stopBkndMeasurePoint();
			// The foreground point and the background point must both carry the six-DOF flag and
			// the same three angles written above.
			for (MeasurePointData p : new MeasurePointData[] { point, bknd }) {
				assertTrue(p.sixDofData());
				assertEquals(0.5, p.rotationA());
				assertEquals(-0.25, p.rotationB());
				assertEquals(1.5, p.rotationC());
			}

			// Uses three samples, with the same angle array passed for a, b and c. The means are:
			// x (0.101+0.103+0.102)/3 = 0.102, y (-0.2-0.21-0.22)/3 = -0.21, z (0.05+0.07+0.06)/3
			// = 0.06. The 1e-12 tolerance absorbs floating-point rounding of the sums.
			double[] x = { 0.101, 0.103, 0.102 }, y = { -0.2, -0.21, -0.22 }, z = { 0.05, 0.07, 0.06 }, abc = { 0.1, 0.2, 0.3 };
			ProbeCalibrationData tip = trk.calibrateProbeTip(x, y, z, abc, abc, abc);
			assertEquals(0.102, tip.x(), 1e-12);
			assertEquals(-0.21, tip.y(), 1e-12);
			assertEquals(0.06, tip.z(), 1e-12);
			trk.disconnect();
		}
	}

	@Test
	void anEmptyCypherHistoryHasNoDataAvailable() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerCypher", ADDRESS)) {
			Tracker trk = connect("TrackerCypher", "user");
			// A new device process has no diagnostic history, and the call signals that with
			// NoDataAvailableException.
			assertThrows(NoDataAvailableException.class, trk::diagnosticHistory);
			trk.disconnect();
		}
	}

	@Test
	void factoryAccessAlternatesAndMeasuresInTheBackground() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerVector", ADDRESS)) {
			Tracker user = connect("TrackerVector", "user");
			// A user login may not call factoryDisconnect.
			assertThrows(PermissionException.class, user::factoryDisconnect);
			user.disconnect();

			Tracker trk = connect("TrackerVector", "factory");
			// A factory login already holds the factory connection, so a second factoryConnect
			// fails. Likewise, a second factoryDisconnect right after the first one fails; only
			// alternating calls succeed.
			assertThrows(TrackerException.class, () -> trk.factoryConnect(ADDRESS, "factory", ""));
			trk.factoryDisconnect();
			assertThrows(TrackerException.class, trk::factoryDisconnect);
			trk.factoryConnect(ADDRESS, "factory", "");
			trk.setFactoryBkndMeasureBlocking(true);
			trk.startFactoryBkndMeasurePoint(new MeasureCfg(1, new NullFilter(), new NullStartTrigger(), new IntervalTrigger(0.02)));
			// Asks for three points from an interval-triggered background run on the factory
			// connection. Each point lies 0.16 from the tracker, within 1e-5.
			MeasurePointData[] points = trk.readFactoryBkndMeasurePointData(3);
			trk.stopFactoryBkndMeasurePoint();
			assertEquals(3, points.length);
			for (MeasurePointData p : points)
				assertEquals(0.16, p.distance(), 1e-5); // the home nest
			trk.factoryDisconnect();
		}
	}

	@Test
	void headlessCompensationsRunCompITAndReportItsExitCodeAndResults() throws Exception {
		// Seconds since the epoch, taken before the device starts, give a lower bound for the
		// result time the compensation reports.
		long start = System.currentTimeMillis() / 1000;
		try (DeviceStandIn dev = new DeviceStandIn("TrackerVector", ADDRESS)) {
			Tracker trk = connect("TrackerVector", "user");
			// On a Vector, the quick compensation has finished when the call returns: CompIT's
			// exit code is 0 and the QuickComp results read Pass.
			trk.runNoUIQuickCompensation();
			assertEquals(0, trk.applicationExitCode("CompIT"));
			ApplicationResults results = trk.applicationResults("QuickComp");
			assertEquals("Pass", results.getResult());
			assertTrue(results.getTime() >= start);
			trk.disconnect();
		}
		// The Keystone device is a separate process, started after the first one is closed, on the
		// same address.
		try (DeviceStandIn dev = new DeviceStandIn("TrackerKeystone", ADDRESS)) {
			Tracker trk = connect("TrackerKeystone", "user");
			trk.runNoUISelfCompensation();
			assertEquals(2, trk.applicationExitCode("CompIT")); // running
			// The self compensation is still running after runNoUISelfCompensation returns.
			// Aborting it returns true, changes the exit code, and leaves a Fail result with the
			// details "aborted".
			assertTrue(trk.abortNoUISelfCompensation());
			assertEquals(1, trk.applicationExitCode("CompIT")); // cancelled
			ApplicationResults results = trk.applicationResults("SelfCompensation");
			assertEquals("Fail", results.getResult());
			assertEquals("aborted", results.getDetails());
			trk.disconnect();
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "TrackerVector", "TrackerCypher" })
	void anAACRunAfterInitializingCountsAsPassedSinceInitialization(String type) throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn(type, ADDRESS)) {
			Tracker trk = connect(type, "user");
			// Runs once for each type in the value source.
			trk.initialize();
			assertFalse(trk.didAACPassSinceInitialization()); // none since
			Thread.sleep(1000); // the device counts whole seconds
			trk.runNoUIAAC();
			assertTrue(trk.didAACPassSinceInitialization());
			trk.disconnect();
		}
	}

	@Test
	void cypherKeepsItsSessionWhenTheControlConnectionDrops() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerCypher", ADDRESS)) {
			Tracker trk = connect("TrackerCypher", "user");
			reconnectWith(trk, "system.version.mcu_firmware.num.value", 0x02090000L); // drop handling
			DataTag[] temperature = { new DataTagDouble("case_temperature.16.reading.value") };
			trk.writeOneTimeData(temperature, new Object[] { 23.25 });
			// After the device drops the control connection, the read still returns the 23.25
			// written before the drop. This shows the client carried on with the same device
			// session.
			trk.command("drop_connection", 1000);
			assertEquals(23.25, trk.readOneTimeData(temperature)[0]);
			trk.disconnect();
		}
	}
}
