package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.awt.BorderLayout;

import javax.swing.JFrame;

import smx.tracker.Tracker;
import smx.tracker.TrackerApp;

/**
 * The simulator's editor application: TrackerVectorSim starts it under the name
 * "SimulatorAPI" and hands it the interface through which the panels edit the simulator.
 */
public class SimulatorAPI extends TrackerApp {

    public SimulatorAPI(String param, Tracker trk, JFrame frame, TrackerSimInterface sim) {
        super(param, trk, frame);
        setLayout(new BorderLayout());
        add(new mainTabbedPane(frame, sim), BorderLayout.CENTER);
    }
}
