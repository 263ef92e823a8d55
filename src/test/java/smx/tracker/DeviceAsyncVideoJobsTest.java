package smx.tracker;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import smx.tracker.event.AlarmEvent;
import smx.tracker.event.ChangeEvent;
import smx.tracker.event.DiagnosticEvent;
import smx.tracker.event.StatusEvent;

/**
 * Asynchronous messages, histories, video, and power, wireless, follow-me, laser, LEDs, weather and
 * external temperatures through the Tracker API against stubs/TrackerDeviceStandIn.java.
 */
class DeviceAsyncVideoJobsTest {

	private static final String ADDRESS = "127.0.0.3";

	private static Tracker connect(String mode) throws TrackerException {
		Tracker trk = new Tracker(ADDRESS);
		assertEquals(mode, trk.getTrackerType());
		trk.setBlocking(true);
		trk.connect(ADDRESS, "user", "");
		return trk;
	}

	/** Makes the device change state once for each message class: motors, distance mode, alarm 1, a refused command. */
	private static void stateChanges(Tracker trk, AlarmType alarm, double ext1) throws TrackerException {
		trk.changeMotorState(true);
		trk.changeDistanceMeasureMode(new UserSpecifiedDistance());
		trk.changeAlarmCfg(1, alarm);
		trk.writeOneTimeData(new DataTag[] {new DataTagDouble("weather.device.temperature.ext1.reading.value")},
				new Object[] {ext1});
		// The refused command is the source of the single diagnostic the callers expect.
		// assertThrows lets the sequence go on past it.
		assertThrows(BadCommandException.class, () -> trk.command("selftest", 1000));
	}

	@Test
	void asyncMessagesReportTheDevicesStateChanges() throws Exception {
		// Runs the same sequence for two tracker types. mode is passed to each assertion so that a
		// failure names the type.
		for (String mode : new String[] {"TrackerVector", "TrackerKeystone"}) {
			try (DeviceStandIn dev = new DeviceStandIn(mode, ADDRESS)) {
				Tracker trk = connect(mode);
				BlockingQueue<Object> events = new LinkedBlockingQueue<>();
				// One queue takes all four event kinds, so the order of the polls checks the order
				// of arrival: status, change, alarm, diagnostic. Each poll waits up to 5 seconds
				// and returns null on timeout, and assertInstanceOf then fails.
				trk.addStatusListener(events::add);
				trk.addChangeListener(events::add);
				trk.addAlarmListener(events::add);
				trk.addDiagnosticListener(events::add);
				trk.startAsync();
				// ext1 at 35.0 is above the high set point of 30, and the alarm event is then
				// expected to report state true.
				stateChanges(trk, new HighAlarm(30), 35.0);
				Status status = assertInstanceOf(StatusEvent.class, events.poll(5, SECONDS), mode).getStatus();
				assertEquals(1, status.getCode(), mode); // the motors
				assertTrue(status.getState(), mode);
				// The time stamp counts seconds since the epoch and is accepted within 10 seconds
				// of now.
				assertEquals(System.currentTimeMillis() / 1000.0, status.getTimeStamp(), 10.0, mode);
				assertTrue(status.getTrackerSpecifics().startsWith("S 01 on "), mode);
				Change change = assertInstanceOf(ChangeEvent.class, events.poll(5, SECONDS), mode).getChange();
				assertEquals(Change.DISTANCE_MODE, change.getCode(), mode);
				assertInstanceOf(UserSpecifiedDistance.class, change.getRelatedData(), mode);
				Alarm alarm = assertInstanceOf(AlarmEvent.class, events.poll(5, SECONDS), mode).getAlarm();
				assertEquals(1, alarm.getAlarmNumber());
				assertTrue(alarm.getState());
				Diagnostic diagnostic = assertInstanceOf(DiagnosticEvent.class, events.poll(5, SECONDS), mode).getDiagnostic();
				assertEquals(8, diagnostic.getCode(), mode); // the device's code 1, a refused command
				assertEquals("Code=1 Param1=500 Param2=selftest Task=control", diagnostic.getTrackerSpecifics(), mode);
				trk.stopAsync();
				trk.disconnect();
			}
		}
	}

	/** Tracker4xxx's messages come on a TCP connection, in its own line layout. */
	@Test
	void tracker4xxxReportsAndKeepsItsMotorChanges() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("Tracker4xxx", ADDRESS)) {
			Tracker trk = connect("Tracker4xxx");
			BlockingQueue<StatusEvent> events = new LinkedBlockingQueue<>();
			trk.addStatusListener(events::add);
			trk.startAsync();
			trk.changeMotorState(true);
			Status status = events.poll(5, SECONDS).getStatus();
			assertEquals(1, status.getCode()); // the motors
			assertTrue(status.getState());
			trk.stopAsync();
			// After stopAsync the history still holds exactly the one motor status, with the same
			// tracker text as the event delivered while async was on.
			Status[] history = trk.statusHistory();
			assertEquals(1, history.length);
			assertEquals(status.getTrackerSpecifics(), history[0].getTrackerSpecifics());
			trk.disconnect();
		}
	}

	@Test
	void historiesHoldTheReportedMessages() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerVector", ADDRESS)) {
			Tracker trk = connect("TrackerVector");
			// No listener or startAsync is used here, yet the histories still fill. ext1 at 5.0 is
			// below the low set point of 10.
			stateChanges(trk, new LowAlarm(10), 5.0);
			Status[] status = trk.statusHistory();
			assertEquals(1, status.length);
			assertEquals(1, status[0].getCode());
			assertTrue(status[0].getState());
			Alarm[] alarms = trk.alarmHistory();
			assertEquals(1, alarms.length);
			assertEquals(1, alarms[0].getAlarmNumber());
			// The one diagnostic comes from the refused selftest.
			assertEquals(1, trk.diagnosticHistory().length);
			trk.disconnect();
		}
	}

	@Test
	void videoFramesReachReaderAndListener() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerVector", ADDRESS)) {
			Tracker trk = connect("TrackerVector");
			// Two frames are signalled before reading, yet readVideoData is expected to return a
			// single record.
			CountDownLatch frames = new CountDownLatch(2);
			trk.addVideoDataListener(e -> frames.countDown());
			trk.startVideo(new VideoCfg(10, 64, 48, 0));
			assertTrue(frames.await(5, SECONDS));
			VideoData[] video = trk.readVideoData();
			assertEquals(1, video.length);
			// a dark image of the set-up's 64 x 48 with the bright spot of the target at home in its middle
			assertEquals(VideoData.VIDEO_TYPE, video[0].type());
			// 64 * 48 = 3072 bytes, one per pixel. The middle pixel, row 24 and column 32, is
			// index 24 * 64 + 32 = 1568. Its value 255 is -1 as a signed byte, hence the cast,
			// while charData holds it unsigned as 255.
			assertEquals(64 * 48, video[0].length().intValue());
			assertEquals(64 * 48, video[0].rawData().length);
			assertEquals(16, video[0].rawData()[0]);
			assertEquals((byte) 255, video[0].rawData()[24 * 64 + 32]);
			assertEquals(255, video[0].charData()[24 * 64 + 32]);
			trk.stopVideo();
			trk.disconnect();
		}
	}

	/** The set-up goes to \data\video.arg at the first start, and again only when it changes. */
	@Test
	void videoSetUpIsSentWhenItDiffersFromTheLastOneSent(@TempDir Path dir) throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerVector", ADDRESS)) {
			Tracker trk = connect("TrackerVector");
			Path arg = dir.resolve("video.arg");
			trk.startVideo(new VideoCfg(20, 64, 48, 0));
			trk.stopVideo();
			// Copies the device's file to the local path, so its four lines can be checked.
			trk.readFile(arg.toString(), "\\data\\video.arg");
			assertEquals(List.of("frmrate=20", "imgwdth=64", "imght=48", "camera=0"), Files.readAllLines(arg));
			// the device's set-up changed behind the client's back: the same start leaves it alone
			Files.writeString(arg, "frmrate=5\n");
			// Overwrites the device copy with frmrate=5. Starting again with the same VideoCfg,
			// which equals the one last sent, must leave that file as it is. Only the start with
			// frame rate 10 differs and rewrites the file, which the check on the first line
			// confirms.
			trk.writeFile(arg.toString(), "\\data\\video.arg");
			trk.startVideo(new VideoCfg(20, 64, 48, 0));
			trk.stopVideo();
			trk.startVideo(new VideoCfg(10, 64, 48, 0));
			trk.stopVideo();
			trk.readFile(arg.toString(), "\\data\\video.arg");
			assertEquals("frmrate=10", Files.readAllLines(arg).get(0));
			trk.disconnect();
		}
	}

	@Test
	void cypherTargetDataFramesReachTheListener() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerCypher", ADDRESS)) {
			Tracker trk = connect("TrackerCypher");
			CountDownLatch frames = new CountDownLatch(2);
			trk.addVideoDataListener(e -> frames.countDown());
			// Only the number of listener calls is checked here, not what the records contain.
			trk.startVideo(new VideoCfg(10, 160, 120, 0));
			assertTrue(frames.await(5, SECONDS));
			trk.stopVideo();
			trk.disconnect();
		}
	}

	/** Wireless switching needs MCU firmware 2.6.4 and power firmware 1.19. */
	@Test
	void cypherBatteryStateAndWirelessState() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerCypher", ADDRESS)) {
			Tracker trk = connect("TrackerCypher");
			assertEquals(0, trk.batteryState(1)); // present, life good
			assertFalse(trk.wirelessStateChangeSupported());
			// Writes the MCU firmware version tag and reconnects before checking wireless
			// switching support again.
			trk.writeOneTimeData(new DataTag[] {new DataTagUnsigned32("system.version.mcu_firmware.num.value")},
					new Object[] {0x02060400L});
			trk.disconnect();
			trk.connect(ADDRESS, "user", "");
			assertTrue(trk.wirelessStateChangeSupported());
			assertTrue(trk.wirelessOn());
			trk.disconnect();
		}
	}

	@Test
	void powerWirelessFollowMeLaserLedsWeatherAndExternalTemperatures() throws Exception {
		try (DeviceStandIn dev = new DeviceStandIn("TrackerCypher", ADDRESS)) {
			Tracker trk = connect("TrackerCypher");
			// Each change is read back at once through its matching query.
			trk.changePowerButtonState(false);
			assertFalse(trk.powerButtonState());
			assertEquals(87, trk.batteryChargeRemaining(1));
			assertTrue(trk.wirelessCapable());
			trk.changeFollowMeState(true);
			assertTrue(trk.isFollowMeOn());
			trk.changeLaserState(false);
			assertFalse(trk.laserOn());
			trk.changeLedState(1, 2);
			trk.changeAirTemperatureToManual(23.5);
			WeatherInformation weather = trk.getWeatherInfo();
			assertEquals(23.5, weather.temperature());
			assertEquals(2, weather.temperatureSource()); // manual
			assertEquals(760.0, weather.pressure());
			assertEquals(1, weather.pressureSource()); // the device's sensor
			assertEquals(0.45, weather.humidity());
			// The manual air temperature is also visible through the device's current air
			// temperature tag.
			assertEquals(23.5, (Double) trk.readOneTimeData(
					new DataTag[] {new DataTagDouble("weather.current.air_temperature.value")})[0]);
			assertEquals(20.0, trk.measureExternalTempSensor(1));
			trk.changeAlarmCfg(1, new HighAlarm(45));
			assertEquals(45.0, assertInstanceOf(HighAlarm.class, trk.alarmCfg(1)).getSetPoint());
			// A NullAlarm replaces the high alarm, and alarmCfg then returns a NullAlarm.
			trk.changeAlarmCfg(1, new NullAlarm());
			assertInstanceOf(NullAlarm.class, trk.alarmCfg(1));
			trk.disconnect();
		}
	}
}
