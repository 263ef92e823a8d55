/*
 * Runs each network Tracker implementation through its jobs against a DeviceStandIn process that
 * every test opens in try-with-resources on ADDRESS, so the process is closed even when an
 * assertion fails. Most tests connect through the connect helper in blocking mode, drive commands
 * or tag writes, check what the queries read back, and disconnect. Many tests are parameterized
 * over the type names, and some skip steps for types that lack a feature. Expected error messages
 * are looked up through text, so the tests follow the bundle's wording rather than hard-coding it.
 */
package smx.tracker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The network implementations' jobs against the device stand-in (stubs/TrackerDeviceStandIn.java),
 * which each test starts as a process on ADDRESS:21.
 */
class DeviceStandInJobsTest {

	/**
	 * Loopback address on which every test starts the device process and to which every Tracker
	 * connects.
	 */
	private static final String ADDRESS = "127.0.0.1";

	/**
	 * Reads a message from the smx.tracker.TrackerBundle resource bundle; getString throws
	 * MissingResourceException for an unknown key, which fails the calling test.
	 */
	private static String text(String key) {
		return ResourceBundle.getBundle("smx.tracker.TrackerBundle").getString(key);
	}

	/**
	 * Blocking is switched on before connecting, so connect and every later call on the returned
	 * Tracker run in blocking mode; the password is always empty and only the user name varies.
	 */
	private static Tracker connect(String type, String user) throws TrackerException {
		Tracker trk = new Tracker(type);
		trk.setBlocking(true);
		trk.connect(ADDRESS, user, "");
		return trk;
	}

	/** Every point lies at the pointing set by move, within the stand-in's noise. */
	private static void assertAt(double az, double zen, double dist, MeasurePointData[] points) {
		// Status must be 0 for every point; angles may differ by 1e-6 and distance by 1e-5, so for
		// 2.5 any distance from 2.49999 to 2.50001 passes.
		for (MeasurePointData p : points) {
			assertEquals(0, p.status());
			assertEquals(az, p.azimuth(), 1e-6);
			assertEquals(zen, p.zenith(), 1e-6);
			assertEquals(dist, p.distance(), 1e-5);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "TrackerVector", "TrackerCypher", "TrackerKeystone", "Tracker4xxx" })
	void initializesMovesWritesATagAndMeasuresPoints(String type) throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn(type, ADDRESS)) {
			Tracker trk = connect(type, "user");
			trk.initialize();
			// Points the tracker at azimuth 0.7, zenith 1.3 and distance 2.5; the measured points
			// below must come back at these values.
			trk.move(0.7, 1.3, 2.5, false);
			assertTrue(trk.targetPresent());

			// Keystone and 4xxx are given an unsigned 32-bit tag, the others a double tag.
			DataTag[] tag = switch (type) {
				case "TrackerKeystone" -> new DataTag[] { new DataTagUnsigned32("system.serial_type.value") };
				case "Tracker4xxx" -> new DataTag[] { new DataTagUnsigned32("adm_auto_adjust.int_output") };
				default -> new DataTag[] { new DataTagDouble("case_temperature.16.reading.value") };
			};
			// The value follows the tag class: 24.75 for a double tag, otherwise the Long 0x0102,
			// which is 258; since assertEquals compares with equals, the read-back value must also
			// be a Long, not an Integer.
			Object value = tag[0] instanceof DataTagDouble ? (Object) 24.75 : (Object) 0x0102L;
			trk.writeOneTimeData(tag, new Object[] { value });
			assertEquals(value, trk.readOneTimeData(tag)[0]);

			// The standard-deviation filter is what makes each point's statistics a
			// MeasurePointStdDev, which the cast below depends on.
			trk.startMeasurePoint(new MeasureCfg(10, new StdDevFilter(), new NullStartTrigger(), new IntervalTrigger(0.02)));
			MeasurePointData[] points = trk.readMeasurePointData(3);
			trk.stopMeasurePoint();
			assertEquals(3, points.length);
			assertAt(0.7, 1.3, 2.5, points);
			// The deviation must be above zero, so the points carry noise, yet below 1e-5, the
			// same bound assertAt allows for distance.
			double distStdDev = ((MeasurePointStdDev) points[0].statistics()).distanceStdDev();
			assertTrue(distStdDev > 0 && distStdDev < 1e-5, "distance standard deviation " + distStdDev);
			trk.disconnect();
			assertFalse(trk.connected());
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "TrackerVector", "TrackerCypher", "TrackerKeystone", "Tracker4xxx" })
	void identifiesTheTypeFromTheAddressAndConnectsToIt(String type) throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn(type, ADDRESS)) {
			// The one-string constructor receives an address here instead of a type name, and must
			// report the type the device was started as.
			Tracker trk = new Tracker(ADDRESS);
			assertEquals(type, trk.getTrackerType());
			trk.setBlocking(true);
			// The no-argument connect uses the address given to the constructor.
			trk.connect();
			assertTrue(trk.connected());
			trk.disconnect();
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "TrackerVector", "TrackerCypher", "TrackerKeystone", "Tracker4xxx" })
	void reportsInitializedOnlyAfterInitialize(String type) throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn(type, ADDRESS)) {
			Tracker trk = connect(type, "user");
			// A fresh connection must not report itself initialized.
			assertFalse(trk.initialized());
			trk.initialize();
			assertTrue(trk.initialized());
			trk.disconnect();
		}
	}

	/** A blocking read ends with an error, instead of waiting for ever, once the device is gone. */
	@Test
	void aBlockingReadEndsWhenTheDeviceIsGone() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("Tracker4xxx", ADDRESS)) {
			Tracker trk = connect("Tracker4xxx", "user");
			// This first read proves data is flowing before the device process is closed under a
			// live connection.
			trk.startMeasurePoint(new MeasureCfg(10, new NullFilter(), new NullStartTrigger(), new IntervalTrigger(0.02)));
			trk.readMeasurePointData(3);
			dev.close();
			endsWithNoData(() -> trk.readMeasurePointData(3));
		}
	}

	/** So does a blocking background read of tags. */
	@Test
	void aBlockingBackgroundReadEndsWhenTheDeviceIsGone() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("Tracker4xxx", ADDRESS)) {
			Tracker trk = connect("Tracker4xxx", "user");
			// Blocking background reads are switched on so that readBkndMeasureData waits for data
			// rather than returning at once.
			trk.setBkndMeasureBlocking(true);
			trk.startBkndMeasure(new MeasureCfg(1, new NullFilter(), new NullStartTrigger(), new IntervalTrigger(0.02)),
					new DataTag[] { new DataTagDouble("az_corrected.output") });
			trk.readBkndMeasureData(3);
			dev.close();
			endsWithNoData(() -> trk.readBkndMeasureData(3));
		}
	}

	/** Reads until the read fails with NoDataAvailableException, which must come within 20 s. */
	private static void endsWithNoData(Executable read) {
		// The read repeats while it still returns buffered data; any exception other than
		// NoDataAvailableException escapes and fails the test, and the preemptive timeout aborts
		// the loop after 20 s.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			while (true) {
				try {
					read.execute();
				} catch (NoDataAvailableException e) {
					return;
				}
			}
		});
	}

	/** The device refuses at once, and the connection goes on. */
	@ParameterizedTest
	@ValueSource(strings = { "TrackerVector", "TrackerCypher" })
	void readingAMissingFileIsRefused(String type, @TempDir Path dir) throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn(type, ADDRESS)) {
			Tracker trk = connect(type, "user");
			Path local = dir.resolve("none.dat");
			// The refusal must arrive within 5000 ms of this moment, so the read is not left to
			// run into a timeout.
			long start = System.currentTimeMillis();
			assertThrows(PermissionException.class, () -> trk.readFile(local.toString(), "\\data\\none.dat"));
			assertTrue(System.currentTimeMillis() - start < 5000);
			// The same connection then reads an existing file into the same local path, showing
			// the refusal left it usable.
			trk.readFile(local.toString(), "\\signatur\\capability.dat");
			assertTrue(Files.size(local) > 0);
			trk.disconnect();
		}
	}

	/** An admin installs applications by writing capability.dat; a user sees them at the next connect. */
	@Test
	void logsInByUserNameAndReadsApplicationsFromAWrittenCapabilityFile(@TempDir Path dir) throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerVector", ADDRESS)) {
			// An unknown user name is refused at connect with the bundle's Invalid_User_Name text
			// as the message.
			ConnectFailedException refused = assertThrows(ConnectFailedException.class,
					() -> connect("TrackerVector", "nobody"));
			assertEquals(text("Invalid_User_Name"), refused.getMessage());

			Tracker admin = connect("TrackerVector", "admin");
			assertTrue(admin.adminPrivilege());
			Path capability = dir.resolve("capability.dat"), back = dir.resolve("back.dat");
			// [Apps] follows another section's line directly, and a blank line ends the file
			Files.write(capability, ("[Options]\nnone\n[Apps]\nMeasurePad, smx.apps.MeasurePad, \"MeasurePad.jar\"\n"
					+ "CompIT, smx.apps.CompIT, \"CompIT.jar\" \"CompLib.jar\"\n\n").getBytes(StandardCharsets.US_ASCII));
			// Uploads the file and downloads it again under another name; the byte comparison
			// checks the round trip is exact.
			admin.writeFile(capability.toString(), "\\signatur\\capability.dat");
			admin.readFile(back.toString(), "\\signatur\\capability.dat");
			assertArrayEquals(Files.readAllBytes(capability), Files.readAllBytes(back));
			admin.disconnect();

			// A fresh login as an ordinary user must see the applications the admin wrote.
			Tracker user = connect("TrackerVector", "user");
			assertTrue(user.standardPrivilege());
			assertFalse(user.adminPrivilege());
			// CompIT's four sub-applications are kept but not listed
			assertArrayEquals(new String[] { "MeasurePad", "CompIT" }, user.availableApplications());
			user.disconnect();
		}
	}

	@Test
	void sendsCommandsSwitchesMotorsAndRefusesUnknownCommandsAndTags() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerVector", ADDRESS)) {
			Tracker trk = connect("TrackerVector", "user");
			// A known command succeeds; an unknown one raises BadCommandException, while an
			// unknown tag raises PermissionException.
			trk.command("tracking on", 5000);
			assertThrows(BadCommandException.class, () -> trk.command("frobnicate", 5000));
			assertThrows(PermissionException.class,
					() -> trk.readOneTimeData(new DataTag[] { new DataTagDouble("no.such.tag") }));
			// Motors are switched on and then off, and each state is queried, so a query stuck at
			// one value fails.
			trk.changeMotorState(true);
			assertTrue(trk.motorsOn());
			trk.changeMotorState(false);
			assertFalse(trk.motorsOn());
			trk.disconnect();
		}
	}

	/** UDP datagrams on TrackerVector, a second login's data stream on Tracker4xxx. */
	@ParameterizedTest
	@ValueSource(strings = { "TrackerVector", "Tracker4xxx" })
	void measuresPointsInTheBackground(String type) throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn(type, ADDRESS)) {
			Tracker trk = connect(type, "user");
			// The background points must come back at this pointing, checked by assertAt.
			trk.move(0.1, 1.2, 0.3, false);
			trk.setBkndMeasureBlocking(true);
			trk.startBkndMeasurePoint(new MeasureCfg(1, new NullFilter(), new NullStartTrigger(), new NullContinueTrigger()));
			MeasurePointData[] points = trk.readBkndMeasurePointData(3);
			trk.stopBkndMeasurePoint();
			assertEquals(3, points.length);
			assertAt(0.1, 1.2, 0.3, points);
			trk.disconnect();
		}
	}

	/** What the tracking, target, sight and distance mode commands set, the queries report. */
	@ParameterizedTest
	@ValueSource(strings = { "TrackerVector", "TrackerCypher", "TrackerKeystone", "Tracker4xxx" })
	void stateQueriesReportWhatTheCommandsSet(String type) throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn(type, ADDRESS)) {
			Tracker trk = connect(type, "user");
			// Tracking is turned off before on, so both states are seen by the query.
			trk.changeTrackingState(false);
			assertFalse(trk.trackingOn());
			trk.changeTrackingState(true);
			assertTrue(trk.trackingOn());
			// The diameter 0.0127 must read back exactly, as no tolerance is given.
			trk.changeTargetType(new SMRTargetType(0.0127));
			assertEquals(0.0127, assertInstanceOf(SMRTargetType.class, trk.targetType()).getDiameter());
			trk.changeTargetType(new MirrorTargetType());
			assertInstanceOf(MirrorTargetType.class, trk.targetType());
			// A new connection starts in front sight; one toggle must switch to back sight.
			assertFalse(trk.backsightOrientation());
			trk.toggleSightOrientation();
			assertTrue(trk.backsightOrientation());
			if (!type.equals("Tracker4xxx")) { // Tracker4xxx keeps the mode itself
				assertInstanceOf(ADMOnly.class, trk.distanceMeasureMode());
				trk.changeDistanceMeasureMode(new UserSpecifiedDistance());
				assertInstanceOf(UserSpecifiedDistance.class, trk.distanceMeasureMode());
			}
			if (type.equals("TrackerKeystone")) assertEquals("Y01001000001", trk.getSerialNumber()); // the default serial
			trk.disconnect();
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "TrackerVector", "TrackerCypher", "TrackerKeystone" })
	void measuresLevelAndMaterialTemperatureAndReportsAnInaccurateSensor(String type) throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn(type, ADDRESS)) {
			Tracker trk = connect(type, "user");
			// Keystone skips the level measurement; the other types must return these exact
			// values.
			if (!type.equals("TrackerKeystone")) {
				LevelData level = trk.measureLevel();
				assertEquals(2e-5, level.x());
				assertEquals(-1e-5, level.y());
			}
			MaterialTemperatureData material = trk.measureMaterialTemperature();
			assertEquals(20.0, material.temperature());
			assertEquals(1, material.numSensors());
			trk.writeOneTimeData(new DataTag[] { new DataTagUnsigned16("weather.current.ext_material.status") },
					new Object[] { 3 }); // error and inaccurate: inaccurate is checked first
			// After the status write, the next material measurement fails with the bundle's
			// Sensor_Inaccurate text.
			InternalDeviceFailureException e = assertThrows(InternalDeviceFailureException.class,
					trk::measureMaterialTemperature);
			assertEquals(text("Sensor_Inaccurate"), e.getMessage());
			trk.disconnect();
		}
	}

	@Test
	void tracker4xxxConvertsTheLevelAveragesEnabledSensorsAndReadsConfiguredOnes() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("Tracker4xxx", ADDRESS)) {
			Tracker trk = connect("Tracker4xxx", "user");
			LevelData level = trk.measureLevel(); // the device gives arc-seconds
			// A tolerance of 1e-15 allows for rounding in the conversion, where the other types
			// are compared exactly.
			assertEquals(2e-5, level.x(), 1e-15);
			assertEquals(-1e-5, level.y(), 1e-15);
			trk.writeOneTimeData(new DataTag[] { new DataTagDouble("mat_temp_3.output"), new DataTagUnsigned16("mat_temp_8.status") },
					new Object[] { 27.0, 0x10 }); // sensor 8 disabled
			MaterialTemperatureData material = trk.measureMaterialTemperature();
			// Sensor 8 is disabled, leaving seven sensors: six at 20.0 and sensor 3 at 27.0,
			// giving (120 + 27) / 7 = 21.0.
			assertEquals((6 * 20.0 + 27.0) / 7, material.temperature(), 1e-12);
			assertEquals(7, material.numSensors());
			// Sensor 2 fails with Sensor_Not_Configured until a type is set for it; it then reads
			// 20.0.
			InternalDeviceFailureException e = assertThrows(InternalDeviceFailureException.class,
					() -> trk.measureExternalTempSensor(2));
			assertEquals(text("Sensor_Not_Configured"), e.getMessage());
			trk.changeExternalTempType(2, new MaterialExtTemp());
			assertEquals(20.0, trk.measureExternalTempSensor(2));
			// Setting a high alarm of 30 on sensor 2 leaves sensor 3 with its NullAlarm.
			trk.changeAlarmCfg(2, new HighAlarm(30));
			assertEquals(30.0, assertInstanceOf(HighAlarm.class, trk.alarmCfg(2)).getSetPoint());
			assertInstanceOf(NullAlarm.class, trk.alarmCfg(3));
			assertEquals(760.0, trk.getWeatherInfo().pressure());
			trk.disconnect();
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "TrackerVector", "TrackerCypher", "TrackerKeystone" })
	void readsApplicationResultsAndChecksAccuracyAgainstTheSpecification(String type) throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn(type, ADDRESS)) {
			Tracker trk = connect(type, "user");
			// The ADM check result 1 must read back as "Fail" with the written time, while
			// Pointing, never written, reads "Pass".
			trk.writeOneTimeData(new DataTag[] { new DataTagUnsigned32("system.adm_check.result.value"),
					new DataTagUnsigned32("system.adm_check.time.value") }, new Object[] { 1L, 1700000000L });
			ApplicationResults adm = trk.applicationResults("ADM");
			assertEquals("Fail", adm.getResult());
			assertEquals(1700000000L, adm.getTime());
			assertEquals("Pass", trk.applicationResults("Pointing").getResult());
			// the device's ADM specification, 16 µm + 0.8 µm/m, is 20 µm at 5 m
			MPEResultsData distance = trk.checkADMAgainstIFM(
					new SimplePointPairData(new double[] { 0, 1, 5.0 }, new double[] { 0, 1, 5.00001 }));
			assertEquals(20e-6, distance.mpe(), 1e-12);
			// The pair's distances differ by 0.00001 m, that is 10 µm, and 10 / 20 µm gives the
			// ratio 0.5, within specification.
			assertEquals(0.5, distance.ratio(), 1e-6);
			assertTrue(distance.specMet());
			// transverse: 2 x (15 µm + 6 µm/m) is 90 µm at 5 m; 0.1 mrad there is 500 µm
			MPEResultsData angle = trk.checkAngularAccuracyError(
					new SimplePointPairData(new double[] { 0, Math.PI / 2, 5.0 }, new double[] { 1e-4, Math.PI / 2, 5.0 }));
			assertEquals(90e-6, angle.mpe(), 1e-12);
			assertEquals(500e-6, angle.error(), 1e-9);
			// The 500 µm error is about 5.6 times the 90 µm MPE, so the specification is not met.
			assertFalse(angle.specMet());
			trk.disconnect();
		}
	}

	/** The cameras see the target while one is in the beam. */
	@Test
	void vectorFindsTheTargetWithItsCamerasAndHomes() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerVector", ADDRESS)) {
			Tracker trk = connect("TrackerVector", "user");
			// Gesture recognition is switched on and must be reported on.
			trk.changeGestureState(true);
			assertTrue(trk.gestureRecognitionOn());
			trk.resetCameras();
			trk.comboSearch(0.7, 1.3, 2.5, false); // moves there, then searches
			// The camera search succeeds here because a target is in the beam at distance 2.5.
			trk.searchUsingCamera();
			trk.move(0.7, 1.3, 0, false); // no target in the beam
			// The search then fails with the bundle's No_Target_In_Field_Of_View text.
			TrackerException e = assertThrows(TrackerException.class, trk::searchUsingCamera);
			assertEquals(text("No_Target_In_Field_Of_View"), e.getMessage());
			// Homing must return true and leave a target present.
			assertTrue(trk.home(false, false));
			assertTrue(trk.targetPresent()); // the home nest
			trk.disconnect();
		}
	}
}
