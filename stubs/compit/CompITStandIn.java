/*
 * CompITStandIn: a stand-in for CompIT, the tracker's compensation application, for tests on this
 * machine only. The real CompIT is a separate program: the device names it in
 * \signatur\capability.dat ([Apps] CompIT) and the library loads its class and starts it. The
 * device stand-in (../TrackerDeviceStandIn.java) names this class there with no jars, so the
 * library's class loader finds it on the test class path (stubs/compit is a test source folder).
 *
 * It does the headless ("NO_UI") runs the library starts, picked by the parameter "-a <run>":
 * QUICK_COMP_NO_UI and AAC_NO_UI take a second, SELF_COMP_NO_UI a minute (long enough to be
 * aborted: the library lets 10 s pass before it aborts a run). A run that ends records its result
 * 0 (pass) and its time on the tracker, in the tags Tracker.applicationResults reads
 * (system.quick_comp.* for QuickComp, system.aa_check.* for AngularAccuracy), and ends with exit
 * code 0 and the results "Pass". An aborted run ends with exit code 1 (cancelled) and the results
 * "Fail", "aborted". Either way it then stops itself through the tracker, as closing its window
 * would.
 *
 * TrackerVector and TrackerCypher look for isQuickCompNoUICapable and isAACNoUICapable on the
 * class, TrackerKeystone for isSelfCompNoUICapable on its superclass: CompITBase has all three.
 */
import javax.swing.JFrame;

import smx.tracker.ApplicationResults;
import smx.tracker.DataTag;
import smx.tracker.DataTagUnsigned32;
import smx.tracker.Tracker;
import smx.tracker.TrackerApp;
import smx.tracker.TrackerException;

class CompITBase extends TrackerApp {

	CompITBase(String param, Tracker trk, JFrame frame) {
		super(param, trk, frame);
	}

	public boolean isQuickCompNoUICapable() {
		return true;
	}

	public boolean isAACNoUICapable() {
		return true;
	}

	public boolean isSelfCompNoUICapable() {
		return true;
	}
}

public class CompITStandIn extends CompITBase {

	private final String run;
	private final Thread worker;
	private volatile int exitCode = 2; // running
	private volatile ApplicationResults results;

	public CompITStandIn(String param, Tracker trk, JFrame frame) throws TrackerException {
		super(param, trk, frame);
		String[] words = param == null ? new String[0] : param.trim().split("\\s+");
		String r = "";
		for (int i = 0; i + 1 < words.length; i++)
			if (words[i].equals("-a")) r = words[i + 1];
		run = r;
		results = super.applicationResults();
		worker = new Thread(() -> work(trk), "CompIT stand-in " + run);
		worker.start();
	}

	private void work(Tracker tracker) {
		boolean aborted = false;
		try {
			Thread.sleep(run.equals("SELF_COMP_NO_UI") ? 60000 : 1000);
		} catch (InterruptedException e) {
			aborted = true;
		}
		long now = System.currentTimeMillis() / 1000;
		ApplicationResults r = aborted ? new ApplicationResults("Fail", "aborted", now) : new ApplicationResults("Pass", now);
		String tags = run.equals("QUICK_COMP_NO_UI") ? "system.quick_comp" : run.equals("AAC_NO_UI") ? "system.aa_check" : null;
		try {
			if (!aborted && tags != null)
				tracker.writeOneTimeData(
						new DataTag[] { new DataTagUnsigned32(tags + ".result.value"), new DataTagUnsigned32(tags + ".time.value") },
						new Object[] { 0L, now });
		} catch (TrackerException e) {
			r = new ApplicationResults("Fail", e.toString(), now);
		}
		results = r;
		exitCode = aborted ? 1 : 0;
		try {
			tracker.stopApplication("CompIT");
		} catch (TrackerException e) {
			stop();
		}
	}

	@Override
	public void abortApp() {
		worker.interrupt();
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public int applicationExitCode() {
		return exitCode;
	}

	@Override
	public ApplicationResults applicationResults() {
		return results;
	}
}
