/*
 * Builds five editor tabs around one simulator interface. On each tab switch, it hands the data of
 * the first modified panel to the other four. After a copy from another panel, the general panel
 * at index 4 is flagged as modified, so the next switch passes its data back to the rest.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class mainTabbedPane extends JTabbedPane{
   
    private SimuData simuData;
    private mainPanel[] p;
    
    public mainTabbedPane( JFrame parent, TrackerSimInterface trker ){
        
        simuData = new SimuData();
        p = new mainPanel[5];
        p[0] = new TrackerPanel(parent, trker);
        p[1] = new NestPanel(parent, trker);
        p[2] = new TargetPanel(parent, trker);
        p[3] = new MaterialTempPanel(parent, trker);
        p[4] = new GeneralPanel(parent, trker);
        
        // add panels to tabbed panel
        for (int count = 0; count < 5; count++) {
            addTab(Constants.PANEL_TITLE[count], null, p[count],
                    Constants.PANEL_TAB_TIP[count]);
        }
         
        // select the general panel at start
        setSelectedIndex(4);
        addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {

                // Only the first modified panel, by index, is handled on each switch. For example,
                // after trackers are edited, one switch sends p[0]'s data to p[1] through p[4] and
                // flags p[4]; the next switch sends p[4]'s data to p[0] through p[3].
                for ( int i = 0; i < 5; i++ ){
                    if (p[i].getModifiedFlag() ) {
                        simuData = p[i].getSimuData();
                        
                       for ( int j = 0; j < 5; j++ ){
                            if (j==4) {
                                p[j].setModifiedFlag(true);
                            }
                            if ( j != i) {
                                p[j].setSimuData(simuData);
                            }
                        }  
                       // Clears the source panel's flag. When i is 4, this also undoes the flag
                       // that was set at j equal to 4.
                       p[i].setModifiedFlag(false);
                        break;
                    }
                }
 
            }
        });
        
    }// end Constructor
    
    
    
}
