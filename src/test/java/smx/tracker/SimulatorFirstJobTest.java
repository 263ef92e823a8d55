package smx.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SimulatorFirstJobTest {

	@Test
	void measuresPointsAtANestThroughTheTrackerApi() throws Exception {
		Tracker trk = new Tracker("TrackerVectorSim");
		trk.setBlocking(true);
		trk.connect("127.0.0.1", "user", "");
		try {
			// initialization waits 30 s in the simulator; abort() from another thread ends it early
			SimulatorJobsTest.abortSoon(trk);
			trk.initialize();
			// nest N1 of temp.dat lies 2 m along x: azimuth 0, zenith pi/2
			trk.move(0.0, Math.PI / 2, 2.0, false);
			assertTrue(trk.targetPresent());
			trk.startMeasurePoint(new MeasureCfg(1000, new NullFilter(), new NullStartTrigger(), new NullContinueTrigger()));
			MeasurePointData[] points = trk.readMeasurePointData(3);
			trk.stopMeasurePoint();
			assertEquals(3, points.length);
			for (MeasurePointData p : points) {
				assertEquals(0, p.status());
				assertEquals(2.0, p.distance(), 0.001);
				assertEquals(Math.PI / 2, p.zenith(), 0.001);
				assertEquals(0.0, Math.IEEEremainder(p.azimuth(), 2 * Math.PI), 0.001);
			}
		} finally {
			trk.disconnect();
		}
	}
}
