/*
 * A modal dialog that collects one nest's name and three position values, then returns an edited
 * copy of the nest list. The constructor copies the caller's tracker and nest lists into new lists
 * of clone() results. In add mode (flag 0) it works on a fresh Nest; in modify mode it works on a
 * clone of the nest at index. showDialog blocks until actionPerformed disposes the dialog, then
 * returns the list, and isOkClicked tells whether OK passed validation and changed it. The OK
 * handler checks the name, parses the fields, converts spherical input to Cartesian and rejects
 * positions within 0.1 of a tracker or another nest.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
* This is a dialog window that allows the user to enter 
* the certain Nest's  information for the NMA constellation. 
* There will be two dialogs be created by the this class, 
* one is for adding a new Nest,
* another is for an existed Nest modification. 
*/

public class NestNMADialog extends JDialog implements ActionListener
{
	/**
	 * The nest being edited, written into nestList only when OK passes every check.
	 */
	private Nest nest;
	private SimuData simuData;
	private JButton ok, cancel,current;
	/**
	 * These are new LinkedLists filled by the constructor, so add() and set() here never change
	 * the caller's lists; the caller sees changes only through showDialog's return value.
	 */
	private LinkedList nestList, trackerList;
	/**
	 * nameIn is created only in add mode and stays null in modify mode, which is why
	 * actionPerformed reads it only when flag is 0.
	 */
	private JTextField nameIn, posIn[];
	private boolean okClick;
	private int flag;// flag =0 for adding,  flag = 1 for modification
	private int index;
	private int coordinate;// 0 for Cartesian,  1 for Spherical 
	private NumberFormat form = NumberFormat.getNumberInstance();

	// The constuctor
	public NestNMADialog(JFrame parent, LinkedList llnest, 
		LinkedList lltracker, int ind, String title, int fg, int coord, SimuData sd)
	{
		super(parent, title, true);
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension d = tk.getScreenSize();
		// This puts the dialog's top-left corner at the screen centre, not the dialog's middle.
		setLocation(d.width/2, d.height/2);
		setSize(300, 220);
		setResizable(false);
		simuData= sd;
		posIn = new JTextField[3];		
		trackerList = new LinkedList();
		
		Trackers tempTracker = new Trackers();
		Trackers tempTrackerClone = new Trackers();
		for(int i = 0; i < lltracker.size(); i++)
		{
			tempTracker = (Trackers)lltracker.get(i);
			tempTrackerClone =(Trackers) tempTracker.clone();
			trackerList.add(i, tempTrackerClone);		
		}
		
		nestList = new LinkedList();
		Nest tempNest = new Nest();
		Nest tempNestClone = new Nest();
		for(int j = 0; j < llnest.size(); j++) 
		{
			tempNest = (Nest)llnest.get(j);
			tempNestClone = (Nest)tempNest.clone();
			nestList.add(j, tempNestClone);
		}
		
		index = ind;
		flag = fg;
		coordinate = coord;
		okClick = false;
		if(flag == 0)
			nest = new Nest();
		else
		{
			// In modify mode, index must be a valid position in llnest or get() throws.
			Nest nst = (Nest)nestList.get(index);
			nest=(Nest) nst.clone();
		}
		// This must run before buildNMADialog, which formats the current position into the text
		// fields with this formatter, showing up to 8 fractional digits.
		form.setMaximumFractionDigits(8);
		buildNMADialog();
	}

	// Get the information that related to user's choice
	public boolean isOkClicked()
	{
		return okClick;
	}

	// Show the dialog
	public LinkedList showDialog()
	{
		// show() blocks because the dialog is modal, and returns after actionPerformed calls
		// dispose(), so the list already holds any accepted change; call isOkClicked afterwards to
		// tell.
		show();
		return nestList;
	}

	// Process the event
	public void actionPerformed(ActionEvent evt)
	{
		// Any source other than OK, such as Cancel, skips straight to dispose(), leaving nestList
		// unchanged and okClick false. Each failed check below returns before dispose(), so the
		// dialog stays open for correction.
		if(evt.getSource() == ok)
		{
			double p[] = new double[3];
			if(flag == 0) {
				if(nameIn.getText().equals(""))
				{
					JOptionPane.showConfirmDialog(this, "Please provide a nest name","Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
					return;
				}
				else 
				{
					// Names are compared exactly and case-sensitively against every nest in the
					// list.
					for(int i = 0; i < nestList.size(); i++)
					{
						Nest nt = (Nest)nestList.get(i);
						if(nameIn.getText().equals(nt.getNestName()))
						{
			       		JOptionPane.showConfirmDialog(this, "This nest name already exsit, please enter another name.","Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                		return;
							}
						}
					}
				}
			for(int n =0; n < 3; n++)
			{
				if(posIn[n].getText().equals(""))
				{
					JOptionPane.showConfirmDialog(this, "Please provide nest's complete position","Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					return;
				}
			try {
				// NumberFormat.parse reads a leading number and ignores trailing text, so "1.5m"
				// gives 1.5. A ParseException is rethrown as an unchecked NumberFormatException
				// rather than shown as a message.
				p[n] = form.parse(posIn[n].getText().trim()).doubleValue();
			} catch (ParseException e) {
				throw new NumberFormatException(e.getMessage());
			}
			}
			
			double xyz[] = new double[3];
			if(coordinate == 1) {
				// A zenith in [-π, 0] is flipped by back_to_front, which adds π to the azimuth,
				// negates the zenith and wraps both with IEEEremainder. For example, (0, -π/2, 2)
				// becomes (π, π/2, 2), which sphere_to_cart turns into (-2, 0, 0). p itself is
				// replaced, so the flipped values are the ones stored.
				if(p[1] >= (-Math.PI)&&p[1] <= 0)
					p = simuData.back_to_front(p[0], p[1], p[2]);
				xyz = simuData.sphere_to_cart(p[0], p[1], p[2]);}
			else  xyz = p;
			//judge the distance of the nest with the trackers, can not be closer than 0.1
			for(int i = 0; i < trackerList.size(); i++) {
				Trackers tk = (Trackers) trackerList.get(i);
				// Tracker positions are compared as returned, without conversion, and any distance
				// up to and including 0.1 is rejected.
				double pos[] = tk.getPosition();
				if(Math.sqrt(Math.pow(pos[0] - xyz[0], 2) + Math.pow(pos[1] - xyz[1], 2) + Math.pow(pos[2] - xyz[2], 2)) <= 0.1) {
					JOptionPane.showConfirmDialog(this, "This nest is too close to a tracker, please enter another position.", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			//judge the distance of the nest with the other nests, can not be closer than 0.1
			for(int j =0; j < nestList.size(); j++) {
				Nest nt;
				// In modify mode the nest being edited is skipped, so leaving it at its own
				// position is not a clash.
				if( flag == 1 )
				{
					if(j == index)
						continue;
					else nt = (Nest)nestList.get(j);
				}	
				else nt = (Nest)nestList.get(j);
				double pos[] = nt.getPosition();
				double xyz1[] = new double[3];
				// Stored nest positions are converted with sphere_to_cart in spherical mode, so
				// both sides of the distance are Cartesian.
				if(coordinate  == 1)
					xyz1 = simuData.sphere_to_cart(pos[0], pos[1], pos[2]); 
				else xyz1 = pos;
				if(Math.sqrt((Math.pow(xyz1[0] - xyz[0], 2)) + Math.pow(xyz1[1] - xyz[1], 2)+ Math.pow(xyz1[2] - xyz[2], 2)) <= 0.1){
					JOptionPane.showConfirmDialog(this, "This nest is too close to another nest, please enter another position.", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// p is stored, not xyz, so the nest keeps coordinates in the current system. A new
			// nest is appended at the end, which NestPanel reads back with getLast().
			if(flag == 0)// for adding a new nest
			{
				nest.setNestName(nameIn.getText());
				nest.setAbsPosition(p);
				nestList.add(nest);
			}
			else // for modify an exsited nest
			{
				nest.setAbsPosition(p);
				nestList.set(index, nest);
			}	
			okClick = true;
		}
	dispose();
	}
	//Build the NMA constellation dialog
	private void buildNMADialog()
	{
		// One GridBagConstraints object is reused for every component, so the inset changes made
		// before the buttons apply only to OK and Cancel.
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints gbc= new GridBagConstraints();

		JLabel nameLabel = new JLabel("Name");
		JLabel nLabel = new JLabel(nest.getNestName());
		JLabel xLabel = new JLabel("X");
		JLabel yLabel = new JLabel("Y");
		JLabel zLabel = new JLabel("Z");
		JLabel azimuthLabel = new JLabel("Azimuth");
		JLabel zenithLabel = new JLabel("Zenith");
		JLabel distanceLabel = new JLabel("Distance");
	
		gbc.weightx =100;
		gbc.weighty =100;
		gbc.insets.top = 10;
		gbc.insets.left = 30;
		gbc.insets.right =10;

		add(nameLabel, gbc, panel, 0,0,1,1);
		// The name can be edited only when adding; in modify mode it is shown as a label and
		// cannot change.
		if(flag == 0)	{
			nameIn = new JTextField("", 10);
			add(nameIn, gbc, panel,1,0,2,1);
		}
		else
			add(nLabel, gbc, panel, 1,0,2,1);
		// The row labels follow the coordinate system, and the text fields in rows 1 to 3 are read
		// in that order into p[0], p[1] and p[2].
		if(coordinate ==0) {	
			add(xLabel, gbc, panel, 0,1,1,1);
			add(yLabel, gbc, panel,0,2,1,1);
			add(zLabel, gbc, panel,0,3,1,1);}
		else {
			add(azimuthLabel, gbc,panel, 0,1,1,1);
			add(zenithLabel,gbc, panel,0,2,1,1);
			add(distanceLabel,gbc, panel,0,3,1,1);}	

		double pos[] = nest.getPosition();
		for(int count = 0; count < 3; count++)
		{
			// Each field is prefilled with the nest's current position component; in add mode that
			// is the new Nest's default position.
			posIn[count]=new JTextField (form.format(pos[count]), 10);
			add(posIn[count], gbc, panel, 1, count + 1,2,1);
		}

		ok = new JButton("OK");
		cancel =  new JButton("Cancel");

		ok.addActionListener(this);
		cancel.addActionListener(this);

		gbc.insets.top =15;
		gbc.insets.bottom = 5;
		gbc.insets.right = 5;
		gbc.insets.left = 25;

		add(ok, gbc,panel, 0, 4, 1, 1);
		add(cancel, gbc, panel, 1, 4, 1,1);

		getContentPane().add(panel);
	}
	
	// Add an item to the panel at the given grid cell
	private void add(Component c, GridBagConstraints gbc, 
		JPanel	panel, int x, 
		int y, int w, int h)
	{	
		// This overwrites the shared constraints' cell and span before each add. GridBagLayout
		// keeps its own copy, so later changes to gbc don't move components already added.
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;

		panel.add(c, gbc);
	}
}
