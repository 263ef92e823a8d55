/*
 * A Swing tab that lists trackers and lets the user add, edit and delete them, while holding the
 * tracker, nest and target lists that it exchanges with the other tabs through SimuData. Row i of
 * the list model describes element i of trackerList, and the shared index field ties the selected
 * row to the tracker that the dialog edits or OnDelete removes. After a dialog is accepted, the
 * tracker's TMR_ nest is moved using the tracker's pose, and the pose and nests are pushed to the
 * simulator interface. The list tooltip is refreshed to show the chosen tracker's position and
 * rotation.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Extends mainPanel so the tabbed pane can read and clear its modified flag and swap its SimuData.
 * The panel is the only listener for the list and for all five buttons.
 */
public class TrackerPanel extends mainPanel implements ListSelectionListener, ActionListener{

    private LinkedList trackerList;           // LinkedList to store a list of tracker 
    /**
     * Holds Nest elements. It is reassigned from the dialog's nest list after each dialog, and
     * OnDelete removes TMR_ nests from it.
     */
    private LinkedList nestList;              // LinkedList to store a list of nest
    /**
     * Holds Target elements. Only OnDelete changes it, by removing targets named after a deleted
     * tracker's classmate.
     */
    private LinkedList targetList;
    private Trackers tracker;
    private SimuData simuData;

    /**
     * Button 0 appends a tracker, buttons 1 to 3 open the dialog in mode j for the selected row,
     * and button 4 deletes. The labels come from Constants.TRACKERBUTTON.
     */
    private JButton[] button;                 // array of buttons to create tracker        
    private JFrame parent;                    // reference to the main window (frame)    
    private DefaultListModel model;           // list model
    private JList nameList;                   // tracker name list    
    /**
     * Shared by the list, the edit dialog and deletion; it is changed by a selection event, by
     * OnDelete, by setSimuData and by an add while no tracker is selected.
     */
    private int index;                        // the index of the selected tracker
    /**
     * This is the coordinate mode taken from SimuData. Mode 0 makes repositioned TMR_ nests
     * Cartesian, and the mode is also passed to the dialog.
     */
    private int coordinate;
    private TrackerSimInterface trkKeystoneSim;
    /**
     * Uses the default locale, with up to 8 fraction digits once the constructor runs, so
     * 0.123456789 shows as 0.12345679.
     */
    private NumberFormat form = NumberFormat.getNumberInstance();
    
    /**
     * The list is built before the buttons. Because prepareList runs on the new, empty
     * trackerList, the rows stay empty until setSimuData supplies real lists.
     */
    public TrackerPanel(JFrame pt, TrackerSimInterface trker){
        setLayout( new BorderLayout());

        parent = pt;
        trkKeystoneSim = trker;
        index = 0;

        simuData = new SimuData();
        trackerList = new LinkedList();
        nestList = new LinkedList();
        targetList = new LinkedList();
        button = new JButton[5];
        model = new DefaultListModel();

        addList();
        addButton();

        form.setMaximumFractionDigits(8);
     
    }//End Constructor

    /**
     * Adopts the lists and coordinate mode held by sd, resets index to 0 and rebuilds the rows.
     * With at least one tracker, the tooltip shows the first tracker's pose to match index 0; with
     * none, the previous tooltip text stays.
     */
    public void setSimuData(SimuData sd){

        simuData = sd;
        trackerList = simuData.getTrackerList();
        nestList = simuData.getNestList();
        targetList = simuData.getTargetList();
        tracker = simuData.getTracker();
        coordinate = simuData.getCoord();
        index = 0;

        prepareList();
        if(trackerList.size() != 0){
           Trackers tk = (Trackers)(trackerList.getFirst());
            String x = form.format(tk.getPosition()[0]);
            String y = form.format(tk.getPosition()[1]);
            String z = form.format(tk.getPosition()[2]);
            String rx = form.format(tk.getRotation()[0]);
            String ry = form.format(tk.getRotation()[1]);
            String rz = form.format(tk.getRotation()[2]);
            String text = "X = "+x+"  Y = "+y+"  Z = "+z+
                    "  RX = "+rx+"  RY = "+ry+"  RZ = "+rz;
            nameList.setToolTipText(text);
        }
        
    }
    
    /**
     * Writes the panel's lists back into simuData before returning it, because trackerList and
     * nestList may have been reassigned from a dialog's results.
     */
    public SimuData getSimuData(){
        
        simuData.setTrackerList(trackerList);
        simuData.setTargetList(targetList);
        simuData.setNestList(nestList);
        return simuData;
        
    }

    // Event handling method for ListSelectionListener-for handling the list
    public void valueChanged( ListSelectionEvent evt){

        // A cleared selection (-1) leaves index unchanged, so the code below still describes the
        // last chosen tracker.
        JList source = null;

        // make sure a row is selected
        if ( ((JList)evt.getSource()).getSelectedIndex() >= 0 ){
            source = (JList)evt.getSource();
            index = source.getSelectedIndex();   
        }
        
        // Returns before get(index) is called, since get on an empty list would throw.
        if( trackerList.size() == 0 ){
            nameList.setToolTipText("There is no tracker in the list");
            return;
        }

        Trackers tk = (Trackers)(trackerList.get(index));
        // Records the selected tracker as current in simuData, where the other tabs can read it.
        simuData.setTracker(tk);
        String x = form.format(tk.getPosition()[0]);
        String y = form.format(tk.getPosition()[1]);
        String z = form.format(tk.getPosition()[2]);
        String rx = form.format(tk.getRotation()[0]);
        String ry = form.format(tk.getRotation()[1]);
        String rz = form.format(tk.getRotation()[2]);
        String text = "X = "+x+"  Y = "+y+"  Z = "+z+"  RX = "+rx+
                "  RY = "+ry + "  RZ = "+rz;
            nameList.setToolTipText(text);
    }

    // Event handling method for ActionListener-for handling the button click
    public void actionPerformed ( ActionEvent evt){


       // The cast holds because the panel is registered only on its own buttons.
       JButton source = (JButton)evt.getSource(); // find out the clicked button

       if( source == button[4] ){                // nameList delete listener
           if (trackerList.size() ==0 ){
                JOptionPane.showConfirmDialog(this,"There is no more tracker"
                        + " to delete.",
                        "Error",JOptionPane.OK_CANCEL_OPTION,JOptionPane.ERROR_MESSAGE);
                return;
            }

           // The modified flag is set only when the user confirms the deletion.
           if( OnDelete() )
                setModifiedFlag(true);
           if(trackerList.size() == 0 )
               nameList.setToolTipText("There is no tracker in the list");

       }
       else{
            // Each of buttons 0 to 3 opens TrackerDialog with title and mode j, the current index
            // and the nest list. showDialog returns the tracker list the dialog worked on.
            for ( int j=0;j<4;j++ )       // other button listener
                if( source == button[j] ){
                    // open up the tracker dialog
                    TrackerDialog d = new TrackerDialog( parent,
                        trackerList, nestList, index,
                        Constants.TRACKER_DIALOG_TITLE[j], j, coordinate, simuData);
                    trackerList = d.showDialog();
                    nestList = d.getNestList();
                    if(d.isOKClicked()){ 
                        // An add appends a row for the new last tracker. The other modes rewrite
                        // the row at index, which keeps the model aligned with trackerList.
                        if( source == button[0] )
                            model.addElement(((Trackers)trackerList.getLast()).getInfoForTrackerList());
                        else
                            model.set(index,
                                ((Trackers) trackerList.get(index)).getInfoForTrackerList());
                        setModifiedFlag( true );

                            // index is -1 after the only tracker has been deleted. In that case
                            // the just-added tracker at size-1 is used.
                            if (index < 0)
                                index = trackerList.size() - 1;
                            Trackers trk = (Trackers) trackerList.get(index);
                            for (int k = 0; k < nestList.size(); k++) {
                                Nest nt = (Nest) nestList.get(k);

                                // Only the nest named TMR_ plus this tracker's name is moved. Its
                                // location is Constants.TMR_LOCATION passed through coordTransfer
                                // with the tracker's position and rotation.
                                if (nt.getNestName().equals("TMR_" + trk.getName())) {
                                    double tranBack[];
                                    tranBack = Constants.TMR_LOCATION;
                                    tranBack = simuData.coordTransfer(tranBack, trk.
                                            getPosition(), trk.getRotation());

                                    // When the coordinate mode is 0 (cartesian), the spherical
                                    // result is converted to Cartesian before it is stored.
                                    if (coordinate == 0) // means cartesian coordinate
                                        tranBack = simuData.sphere_to_cart(tranBack[0],
                                                tranBack[1], tranBack[2]);
                                    nt.setAbsPosition(tranBack); // convert back to cartesian
                                }
                            }

                            // The simulator gets the pose and the whole nest list before
                            // updateSimPosition, so the update includes the moved nest.
                            trkKeystoneSim.setSimTrkPosition(trk.getPosition(), trk.getRotation());
                            trkKeystoneSim.setSimNestList(nestList);
                            trkKeystoneSim.updateSimPosition();
                        }
                    }
                    // Runs after every dialog button, even on cancel, unless index does not name
                    // a tracker.
                    if (index < 0 || index >= trackerList.size())
                        return;
                    Trackers tk = (Trackers) trackerList.get(index);
                    String x = form.format(tk.getPosition()[0]);
                    String y = form.format(tk.getPosition()[1]);
                    String z = form.format(tk.getPosition()[2]);
                    String rx = form.format(tk.getRotation()[0]);
                    String ry = form.format(tk.getRotation()[1]);
                    String rz = form.format(tk.getRotation()[2]);
                    String text = "X = " + x + "  Y = " + y + "  Z = " + z +
                            "  RX = " + rx + "  RY = " + ry + "  RZ = " + rz;
                    nameList.setToolTipText(text);
        }
    }    


    // Method to delete tracker
    public boolean OnDelete(){

       // Requires index to name a tracker. It returns true only when the user confirms with OK.
       int choice = JOptionPane.showConfirmDialog(this,
        "Are you sure you want to delete this tracker?",
        "Delete confirmation",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);

        if( choice == JOptionPane.OK_OPTION ){

            Trackers trk = (Trackers)(trackerList.get(index));
            // Trackers built with the four-argument constructor have a null classmate and skip
            // this cleanup. The default constructor sets an empty string, so those trackers enter
            // it.
            if(trk.getClassmate() != null){
                /** if the tracker has classmate, related target and nest will be removed */
                for(int i= 0; i< targetList.size(); i++){
                    Target tgt = (Target)(targetList.get(i));
                    if(tgt.getTargetName().equals(trk.getClassmate())){
                        targetList.remove(i);
                        // Steps back so the element that shifted into slot i after the removal is
                        // also checked.
                        i--;
                    }
                }
                for(int j = 0; j< nestList.size(); j++){
                    Nest nst = (Nest)(nestList.get(j));
                    if(nst.getNestName().startsWith("TMR_")){
                        // The text after the four-character TMR_ prefix must equal the tracker's
                        // name, so TMR_T1 matches tracker T1.
                        if(nst.getNestName().substring(4,
                            nst.getNestName().length()).equals(trk.getName()))
                            nestList.remove(j);
                    }
                }
            }


            // The row and the tracker are removed at the same index so that the model and the list
            // stay aligned.
            model.remove(index);
            trackerList.remove(index);
            // With 3 trackers and index 2, index drops to 1. Deleting the only tracker leaves
            // index at -1.
            if( index > trackerList.size()- 1 )
                index--;
            nameList.setSelectedIndex( index );
            return true;
        }

        return false;
    }

    /**
     * Clears the rows and refills them from trackerList in order, so row i describes tracker i. It
     * runs at construction and whenever setSimuData replaces the list.
     */
    public void prepareList(){

        model.clear();
        Trackers t;        
        for( int i = 0; i < trackerList.size(); i++ ){            
            t = (Trackers)trackerList.get( i );
            model.addElement(t.getInfoForTrackerList());            
        }//End For

    }

    // method for preparing for the tracker list
    private void addList(){

        prepareList();
        nameList = new JList( model );
        nameList.setSelectionMode(
            ListSelectionModel.SINGLE_SELECTION );
        // On the empty model this selection has no effect. It also runs before the listener is
        // added, so it never fires valueChanged.
        nameList.setSelectedIndex( index );
        nameList.addListSelectionListener( this );
        JScrollPane scrollPane = new JScrollPane( nameList );
        add( scrollPane, BorderLayout.NORTH );

    }    // End Method addList

    // method for preparing for the buttons
    private void addButton(){

        Box box = Box.createHorizontalBox();
          // Creates exactly five buttons, matching the array size and the indexes that
          // actionPerformed tests.
          for( int i = 0; i < 5; i++ ){

            button[i] = new JButton(Constants.TRACKERBUTTON[i]);
            button[i].addActionListener( this );
            box.add( Box.createHorizontalStrut(4));
            box.add( button[i] );
            box.add( Box.createHorizontalStrut(2));

        }

        add( box, BorderLayout.SOUTH );

    }    // End Method addButton

}
