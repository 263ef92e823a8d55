/*
 * Base class for the editor tabs. Each tab exchanges a SimuData with the tabbed pane and carries a
 * modified flag, false at start, that the pane reads and clears.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import javax.swing.JPanel;

public abstract class mainPanel extends JPanel {
    
    private boolean modifiedFlag = false;
    
    public abstract void setSimuData(SimuData sd);
    public abstract SimuData getSimuData();
    
    public boolean getModifiedFlag(){
        return modifiedFlag;
    }
    
    public void setModifiedFlag(boolean mf){
        modifiedFlag = mf;
    }
}
