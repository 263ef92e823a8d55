package smx.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/**
 * Finding a tracker by its serial number (multicast discovery), against
 * the device stand-in on 192.0.2.2. Runs only inside the network namespace stubs/testnet.sh makes
 * (it sets SMX_TESTNET), so that no query leaves this machine; skipped elsewhere.
 */
@EnabledIfEnvironmentVariable(named = "SMX_TESTNET", matches = ".+")
class DiscoveryTest {

	private static final String ADDRESS = "192.0.2.2", SERIAL = "1234567";
	private static DeviceStandIn device;

	@BeforeAll
	static void start() throws Exception {
		device = new DeviceStandIn("TrackerVector", ADDRESS, SERIAL);
	}

	@AfterAll
	static void stop() throws Exception {
		device.close();
	}

	@Test
	void availableTrackersListsTheDevice() throws Exception {
		AvailableTracker[] found = Tracker.availableTrackers();
		assertEquals(1, found.length);
		assertEquals(SERIAL, found[0].getSerialNum());
		assertEquals(ADDRESS, found[0].getIpAddress());
		assertEquals(AvailableTracker.WIRED, found[0].getConnectionType());
	}

	@Test
	void serialNumberFindsConnectsAndIdentifies() throws Exception {
		Tracker trk = new Tracker(SERIAL);
		trk.setBlocking(true);
		trk.connect();
		assertTrue(trk.connected());
		assertEquals("TrackerVector", trk.getTrackerType());
		assertEquals("V0100" + SERIAL, trk.getSerialNumber()); // V01, "00", the number padded to 7 digits
		trk.disconnect();
	}

	/** The library reports this with a plain TrackerException (Tracker.getTrackerIPAndType). */
	@Test
	void serialNobodyAnswersFails() throws Exception {
		Tracker trk = new Tracker("TrackerVector");
		trk.setBlocking(true);
		// 7654321 differs from SERIAL, so no device answers the discovery query for it.
		TrackerException e = assertThrows(TrackerException.class, () -> trk.connect("7654321", "user", ""));
		String failed = ResourceBundle.getBundle("smx.tracker.TrackerBundle").getString("Connection_Failed_Serial_Number");
		// startsWith, not equals: the message may carry more text after the formatted part. The
		// message itself is passed so that a failure shows it.
		assertTrue(e.getMessage().startsWith(MessageFormat.format(failed, "7654321")), e.getMessage());
		assertFalse(trk.connected());
	}
}
