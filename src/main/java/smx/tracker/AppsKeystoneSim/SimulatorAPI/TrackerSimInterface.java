/*
 * Methods a simulator exposes so the editor panels can push tracker pose, nests, targets, material
 * temperature, noise and coordinate mode into it. After an accepted dialog, TrackerPanel calls
 * setSimTrkPosition, then setSimNestList, then updateSimPosition.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.util.LinkedList;

public interface TrackerSimInterface {
    public void setSimPosition(int coord, Nest nst);
    public void setSimTrkPosition(double [] pos, double [] rot);
    public void updateSimPosition();
    public void setSimMaterialTempData( MaterialTemp mts);
    public void setSimNoiseData(Noise ns);
    public void setSimTargetList(LinkedList list);
    public void setSimNestList(LinkedList list);
    public void setSimTrackerList(LinkedList list);
    public void setSimCurrentTarget(int tgt);
    public void deleteSimTarget(Target tgt);
    public void setSimTargetBlocked(boolean block, Target target);
    public void setSimCoordinate(int c);
    
}
