/*
 * Shows the simulation's targets in a list with four buttons: add, edit (move), delete, and toggle
 * blocked status. setSimuData takes the tracker, nest and target lists from a SimuData and refills
 * the list model. The button handler changes those lists through TargetDialog or directly, pushes
 * the results to the TrackerSimInterface and sets the modified flag. getSimuData writes the lists
 * back. Row i of the model always describes element i of targetList, so one index selects both.
 * The list tooltip shows the position of the nest named by the selected target's classmate, with
 * Cartesian or spherical labels.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TargetPanel extends mainPanel implements ListSelectionListener, ActionListener {
	
	private SimuData			simuData;
	private LinkedList			trackerList;
	private LinkedList			nestList;
	private LinkedList			targetList;
	private Trackers			tracker;
	private JButton			button [];
	private JFrame			parent;
	private DefaultListModel 	model;
	private JList 			nameList;
	/**
	 * Position of the selected target, used for both the list model and targetList.
	 */
	private int				index;
	/**
	 * 0 labels nest positions as X/Y/Z; any other value labels them as Az/Ze/D.
	 */
	private int				coordinate;
	private TrackerSimInterface trkKeystoneSim;
	private NumberFormat form = NumberFormat.getNumberInstance();
	
	//Constructor of target Panel
	public TargetPanel(JFrame frame, TrackerSimInterface simInterface) {
		super();
		
    		setLayout(new BorderLayout());
    		
    		parent = frame;
    		trkKeystoneSim = simInterface;
    		index = 0;
    		
    		simuData = new SimuData();
    		trackerList = new LinkedList();
    		nestList = new LinkedList();
    		targetList = new LinkedList();
    		button = new JButton [4];
    		model = new DefaultListModel();
		
		// targetList is still empty here, so the list stays empty until setSimuData supplies data.
		addList();
		addButton();
		// Nest coordinates in tooltips show up to 8 fraction digits.
		form.setMaximumFractionDigits(8);
		
	}
	
	/**
	 * Takes the SimuData's lists, refills the model, and sets the tooltip from the first target's
	 * nest.
	 */
	public void setSimuData(SimuData data){
		
		simuData = data;
		trackerList = simuData.getTrackerList();	
		nestList = simuData.getNestList();
		targetList = simuData.getTargetList();
		coordinate = simuData.getCoord();
		tracker = simuData.getTracker();
    		
    		// Must follow the list replacement so that the model rows match the new targetList.
    		prepareList();
    		
    		//show target's related nest
    		if (targetList.size() != 0 ) {
		Target tg = (Target) targetList.getFirst();
		
		if (tg.getClassmate().equals(""))
			nameList.setToolTipText("This target is not in any nest");
			
		// The first nest whose name equals the target's classmate sets the tooltip, and the search
		// stops there.
		for (int i=0; i<nestList.size(); i++) {
			Nest nt = (Nest) nestList.get(i);
			
			if (tg.getClassmate().equals(nt.getNestName())){
				
				String x = form.format(nt.getPosition()[0]);
				String y = form.format(nt.getPosition()[1]);
				String z = form.format(nt.getPosition()[2]);
				
				String text;  
				if (coordinate == 0)
					text = "X = " + x + "  Y = " + y + "  Z = " + z;
				else
					text = "Az = " + x + "  Ze = " + y + "  D = " + z;
				
				nameList.setToolTipText(text);
				break;
			}
		}
    		}	
	}
	
	/**
	 * Before returning the data, looks for "TMR_" nests whose classmate differs from the current
	 * tracker's classmate. Every tracker entry with the current tracker's name takes that nest's
	 * classmate. For example, nest "TMR_A" with classmate "T1" and the current tracker with
	 * classmate "" give each tracker named like the current one the classmate "T1".
	 */
	public SimuData getSimuData(){
		
		//modify related nest of tracker
		for (int i=0; i<nestList.size(); i++) {
			Nest nt = (Nest) nestList.get(i);
			if (nt.getNestName().startsWith("TMR_") && !tracker.getClassmate().equals(nt.getClassmateName())) {
				for (int j=0; j<trackerList.size(); j++) {
					Trackers tk = (Trackers) trackerList.get(j);
					if (tracker.getName().equals(tk.getName()))
						tk.setClassmate(nt.getClassmateName());
				}
			}
		}
		
		// The dialogs may have replaced these lists with new objects, so they are stored back
		// explicitly.
		simuData.setTrackerList(trackerList);
		simuData.setTargetList(targetList);
		simuData.setNestList(nestList);
		
		return simuData;
	}

	public void valueChanged(ListSelectionEvent evt) {
		
		JList source = null;
    		// index changes only on events still marked as adjusting; other events only refresh
    		// the tooltip for the current index.
    		if(evt.getValueIsAdjusting()) {
    			source = (JList) evt.getSource();
    	   		index = source.getSelectedIndex();
    		}
    		
    		if (targetList.size() == 0) {
    			nameList.setToolTipText("There is no target in the list.");
    			return;
    		}
    		
    		Target tg = (Target) targetList.get(index);
    		
    		for (int i=0; i<nestList.size(); i++) {
    			Nest nt = (Nest) nestList.get(i);
    			
    			// Each non-matching nest sets the "not in any nest" text; a later match overwrites
    			// it, and break keeps the match.
    			if (!tg.getClassmate().equals(nt.getNestName())) {
    				nameList.setToolTipText("This target is not in any nest.");
    				continue;
    			} else {
    				String x = form.format(nt.getPosition()[0]);
    				String y = form.format(nt.getPosition()[1]);
    				String z = form.format(nt.getPosition()[2]);
    				
    				String text;  
				if (coordinate == 0)
					text = "X = " + x + "  Y = " + y + "  Z = " + z;
				else
					text = "Az = " + x + "  Ze = " + y + "  D = " + z;
				
					nameList.setToolTipText(text);
				
				break;
			}
		}
    		
	}
	
    	public void actionPerformed(ActionEvent evt) {
    		
    		JButton source = (JButton) evt.getSource();
    		
    		if (source == button[2]){	//delete
    			if (targetList.size() == 0) {
    				JOptionPane.showConfirmDialog(this, "There is no target to delete.", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
    				return;
    			}
    			// OnDelete returns true only when the user confirmed and the target was removed.
    			if (OnDelete()) {
    				setModifiedFlag(true);
    			}
    			
    			if (targetList.size() == 0) {
    				nameList.setToolTipText("There is no target in the list.");
    				return;
    			}
    		} else if(source == button[3]) {	//Blocked
    			
    			// Toggles between "Blocked" and the empty status, and tells the simulator the new
    			// state for this target.
    			Target tg = (Target) targetList.get(index);
    			
    			if (tg.getTargetStatus().equals("Blocked")) {
    				tg.setTargetStatus("");
    				trkKeystoneSim.setSimTargetBlocked(false, tg);
    			} else {
    				tg.setTargetStatus("Blocked");
    				trkKeystoneSim.setSimTargetBlocked(true, tg);
    			}
    			
    			model.set(index, ((Target) targetList.get(index)).getInfoForTargetList());
        		
        		setModifiedFlag(true);
        		
    		} else {		//add or modify
    			
    			// Finds which of buttons 0 (add) or 1 (edit) fired; i becomes the dialog mode and
    			// the title index.
    			for (int i=0; i<2; i++) {
    	   			
    	   			if (source == button[i]) {
    	   				
    	   				if (i == 1 && targetList.size()==0) {
    	   					JOptionPane.showConfirmDialog(this, "There is no target to move", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
    						return;
    	   				}
    					TargetDialog d = new TargetDialog (parent, targetList, nestList, trackerList, index, Constants.TARGET_DIALOG_TITLE[i], i, coordinate, simuData);
    					
    					// The lists returned by the dialog replace the panel's lists whether or
    					// not OK was clicked.
    					targetList  = d.showDialog();
    					nestList = d.getNewNest();
    					trackerList = d.getTrackerList();
    					
    					if (d.isOkClicked()) {
    						// A new target is appended, so the last list element becomes a new
    						// model row; an edit rewrites the row at index.
    						if (source == button[0])
    							model.addElement(((Target) targetList.getLast()).getInfoForTargetList());
				    		else
				    			model.set(index, ((Target) targetList.get(index)).getInfoForTargetList());
				    		setModifiedFlag(true);
    					}
    					
    					if (d.isNewClicked()) {
    						nestList = d.getNewNest();
    						setModifiedFlag(true);
    					}
    					
    					// After OK or New, sends all three lists to the simulator and then the
    					// nest position of the selected target.
    					if (d.isOkClicked() || d.isNewClicked()) {
    						trkKeystoneSim.setSimNestList(nestList);
    						trkKeystoneSim.setSimTargetList(targetList);
    						trkKeystoneSim.setSimTrackerList(trackerList);

    						//maintain target's position
    						Target tt = (Target) targetList.get(index);
    						Nest nt = (Nest) nestList.getFirst();
    						int count = 0;
    						// Reads the nest at count before incrementing, so it stops on the
    						// first nest matching the classmate; with no match, nt ends as the
    						// last nest. With nests n0,n1,n2 and a match on n2, nt moves n0, n0,
    						// n1, n2.
    						while((count < nestList.size()) && (!tt.getClassmate().equals(nt.getNestName()))) {
    							nt = (Nest) nestList.get(count);
    							count++;
    						}
    						trkKeystoneSim.setSimPosition(coordinate, nt);
    					}
    	   				
    	   			}
    	   	
    			}
    			
    			if (targetList.size() == 0) {
    				
    				return;
    			}
    	
				// Refreshes the tooltip for the selected target; non-matching nests leave it
				// unchanged.
				Target tg = (Target) targetList.get(index);
				
				for (int i=0; i<nestList.size(); i++) {
					Nest nt = (Nest) nestList.get(i);
					
					if (!tg.getClassmate().equals(nt.getNestName())) {
					
					} else {
						String x = form.format(nt.getPosition()[0]);
						String y = form.format(nt.getPosition()[1]);
						String z = form.format(nt.getPosition()[2]);
					
						String text;  
						if (coordinate == 0)
							text = "X = " + x + "  Y = " + y + "  Z = " + z;
						else
							text = "Az = " + x + "  Ze = " + y + "  D = " + z;
				 
						nameList.setToolTipText(text);
						
						break;
					}
				}
    	
    		}
    				
    	
    	}
    	
    	/**
    	 * The dialog offers OK/Cancel; OK_OPTION and YES_OPTION share the value 0, so OK passes
    	 * this test.
    	 */
    	public boolean OnDelete() {
    		int dialogButton = JOptionPane.showConfirmDialog (this, "Are you sure you want to delete this target?", "Delete confirmation", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        	
        	if(dialogButton == JOptionPane.YES_OPTION){
        		Target tg = (Target) targetList.get(index);
        		
        		//if target was in some tracker, delete relationship of this tracker and target
        		for (int j=0; j<trackerList.size(); j++) {
					Trackers tk = (Trackers) trackerList.get(j);
					// A tracker whose "TMR_" nest name equals the target's classmate loses its
					// classmate link.
					if (tg.getClassmate().equals("TMR_"+tk.getName()))
						tk.setClassmate("");
				}
				
				//rename classmate of nest to "" if this nest has target
				for (int i=0; i<nestList.size(); i++) {
					Nest nt = (Nest) nestList.get(i);
					
					// Any nest that lists this target as its classmate is cleared.
					if (nt.getClassmateName().equals(tg.getTargetName())) {
						nt.setClassmateName("");
					}
				}
				
				trkKeystoneSim.deleteSimTarget(tg);
				
				// The model row and the list element are removed at the same index to keep them
				// aligned.
				model.remove(index);
				targetList.remove(index);
				trkKeystoneSim.setSimTargetList(targetList);
				
				// Deleting the last row steps index back. For example, with 3 targets and index 2,
				// the size becomes 2 and index becomes 1. An emptied list keeps index 0.
				if (index > (targetList.size()-1) && (targetList.size() != 0)) {
					index --;
				}
				nameList.setSelectedIndex(index);
    			
    			trkKeystoneSim.setSimNestList(nestList);
    			return true;
    		}
    		
    		return false;
    	}
    	
    	/**
    	 * Rebuilds the model rows from targetList in the same order.
    	 */
    	private void prepareList() {
    		
    		model.clear();
    		
    		for (int count =0; count < targetList.size(); count++) {
    			Target tg = (Target) targetList.get(count);
    		
    			model.addElement(tg.getInfoForTargetList());
			}
    	}
    	
    	private void addList() {
    		
    		prepareList();
    
    		nameList = new JList(model);
	    	nameList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			nameList.setSelectedIndex(index);
			nameList.addListSelectionListener(this);
			
			JScrollPane scrollPane = new JScrollPane(nameList);
			add(scrollPane, BorderLayout.NORTH);
			
    	}
    	
    	/**
    	 * Button order matters: actionPerformed treats slot 2 as delete, slot 3 as blocked, and
    	 * slots 0 and 1 as add and edit.
    	 */
    	private void addButton() {
    		
    		JPanel panel = new JPanel();
    		
    		for (int i=0;i<4; i++) {
    			button [i] = new JButton (Constants.TARGETBUTTON[i]);
    			button [i].addActionListener(this);
    			panel.add(button[i]);
    		}
    		
    		add(panel, BorderLayout.SOUTH);
    	}
}
