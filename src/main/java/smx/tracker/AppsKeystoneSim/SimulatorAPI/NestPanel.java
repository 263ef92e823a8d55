/*
 * Shows the nests of a SimuData in a single-selection list, with four buttons whose roles follow
 * their positions. setSimuData loads the working lists and rebuilds the rows; selecting a row
 * stores index, refreshes the position tooltip and enables or disables buttons 1 to 3. Buttons 0
 * and 1 open NestNMADialog in add or modify mode, button 2 opens NestMRDialog and button 3
 * deletes. After an accepted dialog or deletion the panel replaces its list, updates the matching
 * row, sets the modified flag and pushes the lists to trkKeystoneSim. getSimuData hands the nest
 * and target lists back.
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

/**
* This class is the API for the Nest Panel. 
* The Nest information will be displayed on the Nest Panel. 
*/

public class NestPanel extends mainPanel implements ListSelectionListener, ActionListener
{
	/**
	 * The SimuData getters return fresh lists of cloned elements, so edits stay local until
	 * getSimuData. Only nestList and targetList flow back; trackerList is only read.
	 */
	private LinkedList trackerList, nestList, targetList;
	private SimuData simuData;
	private Nest nest;
	private JButton button[];
	private JFrame parent;
	private JList nameList;
	private DefaultListModel model;
	/**
	 * This is the selected row, used by the dialogs and by OnDelete. It becomes -1 after the last
	 * nest is deleted; otherwise it indexes the same nest in model and nestList.
	 */
	private int index;
	private int coordinate;// 0 for Cartesian, 1 for Spherical
	private TrackerSimInterface trkKeystoneSim;
	private NumberFormat form = NumberFormat.getNumberInstance();

	// The constuctor
	public NestPanel(JFrame pt, TrackerSimInterface trker)
	{
		setLayout(new BorderLayout());
		parent = pt;
		trkKeystoneSim = trker;
		index = 0;
		simuData = new SimuData();
		trackerList = new LinkedList();
		nestList = new LinkedList();
		targetList = new LinkedList();
		button = new JButton[4];
		model = new DefaultListModel();
		addList();
		addButton();
		form.setMaximumFractionDigits(8);
	}
	
	// Set the simuData
	@Override
	public void setSimuData(SimuData sd)
	{
		// Positions are shown as X/Y/Z or as Az/Ze/D depending on the coordinate system, and the
		// tooltip starts with the first nest's position.
		simuData = sd;
		trackerList = simuData.getTrackerList();
		nestList = simuData.getNestList();
		targetList = simuData.getTargetList();
		coordinate = simuData.getCoord();
		prepareList();
		if(nestList.size() != 0) {
			Nest nt = (Nest)nestList.getFirst();
			String x = form.format(nt.getPosition()[0]);
			String y = form.format(nt.getPosition()[1]);
			String z = form.format(nt.getPosition()[2]);
			String text ;
			if (coordinate == 0) 
				text = "X = " + x + " Y = " + y + " Z = " + z;
			else
				text = "Az = " + x + "  Ze = " + y + "  D = " + z;
			nameList.setToolTipText(text);
		}
	}
		
	// Get the simuData
	@Override
	public SimuData getSimuData()
	{   
		// This writes the panel's working lists back so callers see adds, edits and deletes; the
		// tracker list is not written back.
		simuData.setTargetList(targetList);  
		simuData.setNestList(nestList);
		return simuData;
	}
	
	// Process the event
	public void valueChanged(ListSelectionEvent evt)
	{
		JList source = null;
		// index is updated once the selection has settled, and kept when nothing is selected.
		// Adjusting events reuse the last stored value.
		if (!evt.getValueIsAdjusting())
  		{
			 source = (JList)evt.getSource();
			 if (source.getSelectedIndex() >= 0)
				 index = source.getSelectedIndex();
		} 
		// With an empty list the tooltip shows a fixed message and the button states are left as
		// they were.
		if(nestList.size() == 0){
			nameList.setToolTipText("There is no nest in the list");
			return;
		}
		Nest nt = (Nest)nestList.get(index);
		//Enable all buttons but the first when the selected nest's name
		//does not start with "TMR_".
		if(!nt.getNestName().startsWith("TMR_")) {
			for(int i = 1; i < 4; i++)
				button[i].setEnabled(true);
		}	
		else {  // Otherwise disable them
			for(int i = 1; i < 4; i++)
				button[i].setEnabled(false);
		}
		String x = form.format(nt.getPosition()[0]);
		String y = form.format(nt.getPosition()[1]);
		String z = form.format(nt.getPosition()[2]);
		String text ;
		if (coordinate ==0)
			text = "X = " + x + "  Y = " + y + "  Z = " + z;
		else  
			text = "Az = " + x + "  Ze = " + y + "  D = " + z;
		nameList.setToolTipText(text);
	}
	
	// Process the event
	public void actionPerformed(ActionEvent evt)
	{
		// Button roles by position: 0 adds and 1 modifies through NestNMADialog, with the loop
		// index serving as its flag; 2 opens NestMRDialog; 3 deletes.
		JButton source = (JButton) evt.getSource();
		if(source == button[3]) {
			if(nestList.size() == 0) {
				JOptionPane.showConfirmDialog(this, "There is no nest to delete.", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The modified flag is set only when the user confirmed the deletion.
			if(OnDelete()) setModifiedFlag(true);
			if(nestList.size() == 0) nameList.setToolTipText("There is no nest in the list");
		}
		else if(source == button[2])	{
			if(index < 0 || index >= nestList.size()) {
				JOptionPane.showConfirmDialog(this, "There is no nest selected to modify.", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Get the nestlist  modified after the modification 
			NestMRDialog d = new NestMRDialog(parent, nestList, trackerList, index, 2, coordinate, simuData, trkKeystoneSim);
			// nestList is replaced by whatever the dialog returns even when OK was not clicked.
			// The simulator receives the list and the edited nest's position only after OK.
			nestList = d.showDialog();
			if(d.isOkClicked())	{
				model.set(index,((Nest) nestList.get(index)).getInfoForNestList());
				setModifiedFlag(true);
				trkKeystoneSim.setSimNestList(nestList);
				Nest nst = (Nest)nestList.get(index);	
				trkKeystoneSim.setSimPosition(coordinate, nst);
			}
			// The tooltip is refreshed for index whether or not the dialog was accepted.
			Nest nt = (Nest)nestList.get(index);
			String x = form.format(nt.getPosition()[0]);
			String y = form.format(nt.getPosition()[1]);
			String z = form.format(nt.getPosition()[2]);
			String text ;
			if (coordinate ==0)
				text = "X = " + x + "  Y = " + y + "  Z = " + z;
			else  
				text = "Az = " + x + "  Ze = " + y + "  D = " + z;
			nameList.setToolTipText(text);
		}
		else {
			for(int i =0; i < 2; i++)
			{
				if(source == button[i])
				{
					// i is passed as the dialog's flag, so button 0 opens add mode and button 1
					// modifies the nest at index; the title comes from
					// Constants.NEST_DIALOG_TITLE[i].
					NestNMADialog d = new NestNMADialog(parent, nestList, trackerList, index, Constants.NEST_DIALOG_TITLE[i], i, coordinate, simuData);
					// The dialog returns its own list of clones, so from here on the panel works
					// on that copy, even after Cancel.
					nestList = d.showDialog();
					if(d.isOkClicked())	{
						// An added nest is last in the returned list, so getLast() gives its row.
						// A modification replaces row index, keeping model and nestList aligned.
						if(source == button[0])
							model.addElement(((Nest) nestList.getLast()).getInfoForNestList());
						else
							model.set(index,((Nest) nestList.get(index)).getInfoForNestList());
						setModifiedFlag(true);
						trkKeystoneSim.setSimNestList(nestList);
						// index is -1 only after the last nest was deleted; adding then selects
						// the new entry. For example, deleting the sole nest leaves -1, and adding
						// one sets index to 0 and selects row 0.
						if(index < 0) {
							index = nestList.size()-1;
							nameList.setSelectedIndex(index);
						}
						Nest nst = (Nest)nestList.get(index);	
						trkKeystoneSim.setSimPosition(coordinate, nst);
					}
				}	
			}
			// With nothing selected and no nest added, there is no position to show.
			if(index < 0)
				return;
			Nest nt = (Nest)nestList.get(index);
			String x = form.format(nt.getPosition()[0]);
			String y = form.format(nt.getPosition()[1]);
			String z = form.format(nt.getPosition()[2]);
			String text ;
			if ( coordinate ==0)  
				text = "X = " + x + "  Y = " + y + "  Z = " + z;
			else
				text = "Az = " + x + "  Ze = " + y + "  D = " + z;	
			nameList.setToolTipText(text);
		}
	}

	// Delete an existing nest
	public boolean OnDelete()
	{
		// The caller has already checked that the list isn't empty; index is used as the nest to
		// delete.
		Nest nt = (Nest)nestList.get(index);
		int choice;
		// A non-empty classmate name links the nest to a target of that name, so the warning
		// mentions that the target goes too.
		if(!(nt.getClassmateName()).equals("")) 
			choice = JOptionPane.showConfirmDialog(this, "The target in this nest will also be deleted, are you sure you want to delete this nest?", "Delete confirmation", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		else
			choice = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this nest?", "Delete confirmation", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if(choice == JOptionPane.OK_OPTION) {
			for(int i = 0; i< targetList.size(); i++) {
				Target tg = (Target)targetList.get(i);
				if(nt.getClassmateName().equals(tg.getTargetName()))
					targetList.remove(i);
			}
			// Removing the same index from model and nestList keeps rows aligned, and both updated
			// lists are then pushed to the simulator.
			model.remove(index);
			nestList.remove(index);
			trkKeystoneSim.setSimNestList(nestList);
			trkKeystoneSim.setSimTargetList(targetList);
			// This clamps index when the last row was removed. With 3 nests and index 2, the size
			// drops to 2 and index becomes 1; deleting the only nest gives -1, which clears the
			// selection.
			if(index > nestList.size()-1)
				index--;
			nameList.setSelectedIndex(index);
			return true;
		}
		return false;
	}
	
	// Prepare the information for the nest list
	private  void prepareList()
	{
      // The rows are rebuilt from nestList in order, so row i describes nestList[i], which is the
      // alignment that model.set(index, ...) relies on.
      model.clear();
		for(int count = 0; count < nestList.size(); count++)
		{
			Nest nt = (Nest)nestList.get(count);
			model.addElement(nt.getInfoForNestList());
		}
	}

	// Add list to the panel
	private void addList()
	{
		prepareList();
		nameList = new JList(model);
		nameList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		nameList.setSelectedIndex(index);
		// The listener is attached after the initial selection is set, so that setting it does not
		// call valueChanged.
		nameList.addListSelectionListener(this);	
		JScrollPane scrollPane = new JScrollPane(nameList);
		add(scrollPane, "North");
	}

	// Name the buttons and add action listener
	private void addButton()
	{
		JPanel panel = new JPanel();
		for(int i =0; i< 4; i++)
		{
			// Labels come from Constants.NESTBUTTON, and each button's position decides its role
			// in actionPerformed.
			button[i] = new JButton(Constants.NESTBUTTON[i]);
			button[i].addActionListener(this);
			panel.add(button[i]);
		}
		add(panel, "South");
	}
}
