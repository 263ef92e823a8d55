/*
 * Modal dialog that either creates a new target (flag 0) or moves an existing one (any other flag)
 * onto a nest that has no classmate yet. The constructor fills private lists with clones of the
 * caller's trackers, nests and targets, and all edits go to those lists. After showDialog returns,
 * the caller reads the target list it returns plus getNewNest and getTrackerList, using
 * isOkClicked and isNewClicked to tell what happened. On OK the target's classmate becomes the
 * chosen nest's name and that nest's classmate becomes the target's name. For a nest named "TMR_"
 * plus a tracker name, that tracker's classmate is updated too. "New Nest..." opens
 * TargetNewNestDialog and adds its nest to the choices.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// A dialog to add a target or to assign an existing target to a nest.

public class TargetDialog extends JDialog implements ListSelectionListener,ActionListener {
	/**
	 * Reassigned to the list that TargetNewNestDialog returns each time New Nest is pressed.
	 */
	private LinkedList nestList;
	private LinkedList targetList;
	private LinkedList trackerList;
	/**
	 * Holds only the nests offered in the list, in the same order as the model entries, so a JList
	 * index is also an index here.
	 */
	private LinkedList tempNestList;
	/**
	 * Working target: a fresh Target in add mode, otherwise a clone that is written back with
	 * targetList.set only on OK.
	 */
	private Target target;
	/**
	 * The nest chosen from tempNestList, set when OK is pressed.
	 */
	private Nest nest;
	private SimuData simuData;

	private JButton ok;
	private JButton cancel;
	private JButton newnest;

	private JTextField nameIn;

	private JFrame parent;

	private DefaultListModel model;
	private JList nameList;
	private int targetIndex;		//target index
	/**
	 * Starts at 0, so the first free nest is preselected.
	 */
	private int nestIndex;			//nest index
	private int flag;				//flag to determine add target or change target
	private int coordinate;			//flag to determine which coordinate is in use
	private boolean okClick;		//flag to determine whether ok button is clicked
	private boolean newClick;		//flag to determine whether new button is clicked


	/**
	 * When fg is not 0, ind must be a valid index into lltarget; buildTargetDialog also reads that
	 * index whenever the target list is non-empty, even in add mode.
	 */
	public TargetDialog(JFrame parent, LinkedList lltarget, LinkedList llnest, LinkedList lltracker, int ind, String title, int fg, int coord, SimuData sd) {
		super(parent,title, true);
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension d = tk.getScreenSize();
		// Puts the dialog's top-left corner at the centre of the screen.
		setLocation(d.width/2, d.height/2);
		setSize(300,220);
		setResizable(false);

		model = new DefaultListModel();

		targetIndex = ind;
		nestIndex = 0;
		simuData = sd;

		int i, j, k;

		// Copy tracker list from parent class
		trackerList = new LinkedList();

		Trackers tempTracker = new Trackers();

		Trackers tempTrackerClone = new Trackers();

		for (i = 0; i<lltracker.size(); i++)
		{
			tempTracker = (Trackers)lltracker.get(i);
			tempTrackerClone = (Trackers)tempTracker.clone();

			trackerList.add(i, tempTrackerClone);

		}

		// Copy nest list from parent class
		nestList = new LinkedList();

		Nest tempNest = new Nest();

		Nest tempNestClone = new Nest();

		for (j = 0; j<llnest.size(); j++)
		{
			tempNest = (Nest)llnest.get(j);
			tempNestClone = (Nest)tempNest.clone();

			nestList.add(j, tempNestClone);

		}
		// Copy target list from parent class
		targetList = new LinkedList();

		Target tempTarget = new Target();

		Target tempTargetClone = new Target();

		for (k = 0; k<lltarget.size(); k++)
		{
			tempTarget = (Target)lltarget.get(k);
			tempTargetClone = (Target)tempTarget.clone();

			targetList.add(k, tempTargetClone);

		}
		tempNestList = new LinkedList();

		flag = fg;
		coordinate = coord;
		okClick = false;
		newClick = false;

		// Flag 0 means add; in that mode targetIndex only feeds the unused name label.
		if (flag == 0)
		{
			target = new Target();
		}
		else
		{
			Target tgt = (Target)targetList.get(targetIndex);	
			target = (Target)tgt.clone();
		}
		buildTargetDialog();

	}
	public boolean isOkClicked() {
		return okClick;
	}
	// check if new button is clicked
	public boolean isNewClicked() {
		return newClick;
	}
	// make dialog visible
	public LinkedList showDialog() {
		// Because the dialog is modal, show() blocks until dispose(); after Cancel the list is
		// returned with the same targets.
		show();
		return targetList;
	}
	// Get newest nest list
	public LinkedList getNewNest() {
		return nestList;
	}
	// Get newest tracker list
	public LinkedList getTrackerList() {
		return trackerList;
	}
	// get selected item's index
	public void valueChanged(ListSelectionEvent evt) {
		JList source = (JList)evt.getSource();
		// Becomes -1 if the selection is cleared.
		nestIndex = source.getSelectedIndex();
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == ok) {
			nest = (Nest)tempNestList.get(nestIndex);

			// do tidy work before close the dialog

			if (flag == 0)
			{
				// Each failed check returns without dispose(), so the dialog stays open for
				// correction.
				if (nameIn.getText().equals(""))
				{
					JOptionPane.showConfirmDialog(this,
							"Please provide a target name.",
							"Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Names are compared exactly with String.equals, so case matters.
				for (int count = 0; count <targetList.size(); count ++)
				{
					if (nameIn.getText().equals(((Target)targetList.get(count)).getTargetName()))
					{

						JOptionPane.showConfirmDialog(this,
								"This target name already exsit, " +
								"please enter another name",
								"Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				target.setTargetName(nameIn.getText());

				target.setClassmate(nest.getNestName());

				targetList.add(target);

				// The new target is already in targetList; this links the nest, and its tracker,
				// to the new target.
				for (int j = 0; j<nestList.size(); j++)
				{
					Nest net = (Nest)nestList.get(j);

					if (net.getNestName().equals(target.getClassmate()))
					{
						net.setClassmateName(target.getTargetName());

						if (net.getNestName().startsWith("TMR_"))
						{
							// Strips the 4-character "TMR_" prefix: "TMR_T1" gives "T1", which is
							// matched against tracker names.
							String trkName = net.getNestName().substring(4, net.getNestName().length());

							for (int k = 0; k<trackerList.size(); k++)
							{
								Trackers tks = (Trackers)trackerList.get(k);

								if (tks.getName().equals(trkName))
								{
									tks.setClassmate(target.getTargetName());

								}
							}
						}
					}
				}
			}
			else
			{
				// Change mode first unlinks the nest, and its TMR_ tracker, that the target's old
				// classmate names, so they are free again.
				for (int i=0; i<nestList.size(); i++)
				{
					Nest nt = (Nest)nestList.get(i);

					if (nt.getNestName().equals(target.getClassmate()))
					{
						nt.setClassmateName("");
						if (nt.getNestName().startsWith("TMR_"))
						{
							String trkNames = nt.getNestName().substring(4, nt.getNestName().length());

							for (int n = 0; n<trackerList.size(); n++)
							{
								Trackers traks = (Trackers)trackerList.get(n);

								if (traks.getName().equals(trkNames))
								{
									traks.setClassmate("");

								}
							}
						}
					}
				}

				// Then links the target to the newly chosen nest.
				target.setClassmate(nest.getNestName());

				targetList.set(targetIndex, target);


				nest.setClassmateName(target.getTargetName());

				if (nest.getNestName().startsWith("TMR_"))
				{
					String trkNames = nest.getNestName().substring(4, nest.getNestName().length());

					for (int m = 0; m<trackerList.size(); m++)
					{
						Trackers trks = (Trackers)trackerList.get(m);

						if (trks.getName().equals(trkNames))
						{
							trks.setClassmate(target.getTargetName());

						}
					}
				}
			}
			// Set only after a successful OK, so Cancel or a failed check leaves it false.
			okClick = true;
			dispose();
		} else if (evt.getSource() == newnest) {
			// The sub-dialog gets the current nest and tracker lists; its returned list replaces
			// nestList whether or not it was confirmed.
			TargetNewNestDialog d = new TargetNewNestDialog(parent, nestList, trackerList, coordinate, simuData);
			nestList = d.showDialog();
			if (d.isOkClicked()) {
				// After a confirmed sub-dialog, getLast is the nest it just appended, so the model
				// and tempNestList stay parallel.
				model.addElement(((Nest)nestList.getLast()).getNestName());
				tempNestList.add(nestList.getLast());
			}
			// Set even when the sub-dialog was cancelled.
			newClick = true;
		} else {
			// Cancel closes without setting okClick.
			dispose();
		}
	}

	private void buildTargetDialog() {
		JPanel panel = new JPanel();
		BorderLayout layout = new BorderLayout();
		panel.setLayout(layout);

		Box namebox = Box.createHorizontalBox();

		Target tg = new Target();

		// The index is read only when the list is non-empty, so adding into an empty target list
		// does not throw.
		if (targetList.size() != 0)


		{
			tg = (Target)targetList.get(targetIndex);

		}
		JLabel nameLabel = new JLabel("Name");
		JLabel nLabel = new JLabel(tg.getTargetName());

		namebox.add(Box.createHorizontalStrut(20));
		namebox.add(nameLabel);
		namebox.add(Box.createHorizontalStrut(25));

		// Add mode takes the name from a text field; change mode shows the fixed name as a label.
		if (flag == 0) // Add a target
		{
			nameIn = new JTextField("", 8);
			namebox.add(nameIn);
		}
		else
		{
			namebox.add(nLabel);
		}
		namebox.add(Box.createHorizontalStrut(45));


		// Only nests whose classmate name is "" are offered, and each one is added to both the
		// model and tempNestList at the same step.
		for (int count = 0; count <nestList.size(); count ++)
		{
			Nest nest = (Nest)nestList.get(count);

			if (nest.getClassmateName().equals(""))
			{
				model.addElement(nest.getNestName());
				tempNestList.add(nest);
			}
		}


		nameList = new JList(model);

		nameList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		nameList.setSelectedIndex(nestIndex);
		nameList.addListSelectionListener(this);
		JScrollPane scrollPane = new JScrollPane(nameList);

		panel.add(scrollPane);

		Box buttonbox = Box.createHorizontalBox();
		ok = new JButton("OK");
		cancel = new JButton("Cancel");
		newnest = new JButton("New Nest...");
		ok.addActionListener(this);
		cancel.addActionListener(this);
		newnest.addActionListener(this);
		buttonbox.add(Box.createHorizontalStrut(20));
		buttonbox.add(ok);
		buttonbox.add(Box.createHorizontalStrut(15));
		buttonbox.add(cancel);
		buttonbox.add(Box.createHorizontalStrut(15));
		buttonbox.add(newnest);
	
		getContentPane().add(namebox, BorderLayout.NORTH);
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttonbox, BorderLayout.SOUTH);
	}
}
