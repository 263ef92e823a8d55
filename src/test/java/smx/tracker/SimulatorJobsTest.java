/*
 * Runs the simulator's jobs one per test through a blocking Tracker connected to a tracker address
 * listed in the simulator's data file. The jobs covered are connecting, initializing, homing and
 * sight, moves and searches, foreground, background and tag measurement, one-time data, level,
 * material temperature and weather. abortSoon must be called before each long blocking job,
 * because that job holds the test thread until it ends. atN1 combines connect, an aborted
 * initialize and a move onto nest N1. SimulatorAppJobsTest reuses atN1 and this class's measure
 * pattern.
 */
package smx.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The simulator's jobs through the Tracker API, one test per job, on ./temp.dat. */
class SimulatorJobsTest {

	/**
	 * The simulator's air pressure reading, used for writing, reading and measuring a tag.
	 */
	private static final DataTag PRESSURE = new DataTagDouble("Weather.Device.Air Pressure.Reading");

	private static Tracker connect() throws TrackerException {
		Tracker trk = new Tracker("TrackerVectorSim");
		trk.setBlocking(true);
		trk.connect("127.0.0.1", "user", "");
		return trk;
	}

	/** Aborts the next long simulator wait (initialize, measureLevel: 30 s) after 0.5 s. */
	static void abortSoon(Tracker trk) {
		// The thread is not joined: it calls abort on trk from outside while the test thread
		// blocks. An interrupt during the sleep ends it without aborting.
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			trk.abort();
		}).start();
	}

	/** Connected, initialized and pointing at nest N1 (2 m along x), where target T1 sits. */
	static Tracker atN1() throws TrackerException {
		Tracker trk = connect();
		abortSoon(trk);
		// initialize is what switches the motors on, so the move that follows is allowed.
		trk.initialize();
		// Azimuth 0, zenith π/2 and distance 2 point along x in the horizontal plane.
		trk.move(0.0, Math.PI / 2, 2.0, false);
		return trk;
	}

	private static void assertAtN1(MeasurePointData p) {
		assertEquals(0, p.status());
		assertEquals(2.0, p.distance(), 0.001);
		assertEquals(Math.PI / 2, p.zenith(), 0.001);
	}

	@Test
	void connectsOnlyToAnAddressOfTheDataFileAndOnlyOnce() throws Exception {
		Tracker trk = new Tracker("TrackerVectorSim");
		trk.setBlocking(true);
		assertFalse(trk.connected());
		// An address missing from the data file fails with the bundle's IpAddress_Not_Found text
		// and leaves the client disconnected.
		ConnectFailedException e = assertThrows(ConnectFailedException.class,
				() -> trk.connect("10.1.2.3", "user", ""));
		assertEquals(ResourceBundle.getBundle("smx.tracker.TrackerBundle").getString("IpAddress_Not_Found"),
				e.getMessage());
		assertFalse(trk.connected());
		trk.connect("127.0.0.1", "user", "");
		assertTrue(trk.connected());
		assertThrows(AlreadyConnectedException.class, () -> trk.connect("127.0.0.1", "user", ""));
		trk.disconnect();
		assertFalse(trk.connected());
	}

	@Test
	void initializesWhenAbortedThenHomesAndTogglesSight() throws Exception {
		Tracker trk = connect();
		try {
			long start = System.nanoTime();
			abortSoon(trk);
			trk.initialize();
			// Without the abort, initialize would run far beyond this bound.
			assertTrue(System.nanoTime() - start < 10_000_000_000L, "abort cuts the 30 s initialize short");
			assertTrue(trk.initialized());
			assertTrue(trk.motorsOn());
			trk.home(false);
			assertTrue(trk.targetPresent(), "SMR_HOME sits at home");
			assertFalse(trk.backsightOrientation());
			trk.toggleSightOrientation();
			assertTrue(trk.backsightOrientation());
		} finally {
			trk.disconnect();
		}
	}

	@Test
	void movesSearchesAndSwitchesMotorsAndTracking() throws Exception {
		Tracker trk = connect();
		try {
			// Before initialize the motors are off, so any move fails.
			assertThrows(MotorStateException.class, () -> trk.move(0.0, Math.PI / 2, 2.0, false));
			abortSoon(trk);
			trk.initialize();
			// 0.1 rad beside N1: no target there, none within a 0.1 m window at 2 m, N1 within 1 m
			trk.move(0.1, Math.PI / 2, 2.0, false);
			assertFalse(trk.targetPresent());
			// Worked number: 2·sin(0.1) ≈ 0.1997 m separates the beam from N1. That is outside a
			// 0.1 search, while 1.0 reaches it.
			assertThrows(NoTargetException.class, () -> trk.search(0.1, 2.0));
			trk.search(1.0, 2.0);
			assertTrue(trk.targetPresent());
			assertTrue(trk.targetLocationValid());
			trk.changeMotorState(false);
			assertFalse(trk.motorsOn());
			// Searching with the motors off fails just as moving does.
			assertThrows(MotorStateException.class, () -> trk.search(1.0, 2.0));
			trk.changeMotorState(true);
			assertTrue(trk.motorsOn());
			trk.changeTrackingState(true);
			assertTrue(trk.trackingOn());
			trk.changeTrackingState(false);
			assertFalse(trk.trackingOn());
		} finally {
			trk.disconnect();
		}
	}

	@Test
	void findsANestWhereTheConnectedTrackerOfTheDataFileSeesIt() throws Exception {
		// temp.dat: tracker Sim2 (127.0.0.2) stands at (1, 1, 0), nest NA at (2.5, 3, 0.5) holds TA
		double x = 2.5 - 1, y = 3.0 - 1, z = 0.5, d = Math.sqrt(x * x + y * y + z * z);
		Tracker trk = new Tracker("TrackerVectorSim");
		trk.setBlocking(true);
		trk.connect("127.0.0.2", "user", "");
		try {
			abortSoon(trk);
			trk.initialize();
			trk.move(Math.atan2(y, x), Math.acos(z / d), d, false);
			assertTrue(trk.targetPresent());
			assertEquals(d, SimulatorAppJobsTest.measure(trk, 1)[0].distance(), 0.001);
		} finally {
			trk.disconnect();
		}
	}

	@Test
	void measuresPointsAtIntervalsThroughAFilterAndTellsListeners() throws Exception {
		Tracker trk = atN1();
		try {
			AtomicInteger events = new AtomicInteger();
			trk.addMeasureDataListener(e -> events.incrementAndGet());
			// Uses an AverageFilter with a 0.1 s interval. Three points are read in all (two, then
			// one), so the listener should fire at least three times.
			trk.startMeasurePoint(new MeasureCfg(1000, new AverageFilter(), new NullStartTrigger(), new IntervalTrigger(0.1)));
			MeasurePointData[] points = trk.readMeasurePointData(2);
			assertAtN1(trk.readMeasurePointData());
			trk.stopMeasurePoint();
			assertEquals(2, points.length);
			assertAtN1(points[1]);
			assertTrue(events.get() >= 3);
			// After stopMeasurePoint no point is left to read.
			assertThrows(NoDataAvailableException.class, () -> trk.readMeasurePointData(1));
		} finally {
			trk.disconnect();
		}
	}

	@Test
	void measuresPointsInTheBackground() throws Exception {
		Tracker trk = atN1();
		try {
			trk.setBkndMeasureBlocking(true);
			// bkndMeasureInProgress is true only between the start and the stop.
			trk.startBkndMeasurePoint(new MeasureCfg(400, new StdDevFilter(), new NullStartTrigger(), new NullContinueTrigger()));
			assertTrue(trk.bkndMeasureInProgress());
			MeasurePointData[] points = trk.readBkndMeasurePointData(2);
			trk.stopBkndMeasurePoint();
			assertFalse(trk.bkndMeasureInProgress());
			assertAtN1(points[0]);
			assertAtN1(points[1]);
		} finally {
			trk.disconnect();
		}
	}

	@Test
	void measuresTagsAndWritesAndReadsOneTimeData() throws Exception {
		Tracker trk = connect();
		try {
			// The written value is read back directly, and the measurement of the same tag returns
			// it again.
			trk.writeOneTimeData(new DataTag[] { PRESSURE }, new Object[] { 700.0 });
			assertEquals(700.0, trk.readOneTimeData(new DataTag[] { PRESSURE })[0]);
			trk.startMeasure(new MeasureCfg(1000, new NullFilter(), new NullStartTrigger(), new NullContinueTrigger()),
					new DataTag[] { PRESSURE });
			MeasureData[] data = trk.readMeasureData(1);
			trk.stopMeasure();
			assertEquals(1, data[0].getNumDataElements());
			assertEquals(700.0, data[0].getDataElement(0));
			// An unknown tag name fails with NoDataAvailableException rather than returning a
			// value.
			assertThrows(NoDataAvailableException.class,
					() -> trk.readOneTimeData(new DataTag[] { new DataTagDouble("No.Such.Tag") }));
		} finally {
			trk.disconnect();
		}
	}

	@Test
	void measuresLevelMaterialTemperatureAndWeather() throws Exception {
		Tracker trk = connect();
		try {
			abortSoon(trk);
			trk.initialize();
			// Each long simulator wait needs its own abortSoon, so the level measurement gets a
			// second one.
			abortSoon(trk);
			LevelData level = trk.measureLevel();
			// the tilts rx and ry of temp.dat's TRACKER line; z is not measured
			assertEquals(0.0, level.x());
			assertEquals(0.0, level.y());
			assertEquals(0.0, level.z());
			assertEquals(20.0, trk.measureMaterialTemperature().temperature());
			// the simulator's fixed readings, with no sources
			WeatherInformation weather = trk.getWeatherInfo();
			assertEquals(20.0, weather.temperature());
			assertEquals(760.0, weather.pressure());
			assertEquals(0.5, weather.humidity());
			assertEquals(0, weather.temperatureSource());
		} finally {
			trk.disconnect();
		}
	}
}
