/*
 * Modal dialog that moves one nest by a typed delta, in Cartesian (X, Y, Z) or spherical (Azimuth,
 * Zenith, Distance) form by the coordinate setting. The constructor clones the tracker and nest
 * lists, so edits touch only the dialog's copies. OK and Apply both add the deltas to the current
 * position, convert spherical results to Cartesian, and reject any point within 0.1 of a tracker
 * or another nest. They then store the nest in the list copy and pass it to the simulator, and OK
 * also closes the dialog. showDialog returns the list copy, and isOkClicked tells whether any
 * change was stored.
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
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/* The class Dialog to modify/replace existing nest. 
*/

public class NestMRDialog extends JDialog implements ActionListener
{
	
	// nest list
	private LinkedList nestList;
	private LinkedList trackerList;
	
	// nest information
	private Nest nest;

        // The simu data.
        private SimuData simuData;
	
	// button
	private JButton ok, cancel, apply;

	//labels
	private JLabel[] coordLabel;
		
	// text field to get user input
	private JTextField[] posDeltaIn;
	
	// true if user clicked OK button
	private boolean okClick;
	private int flag;
	private int index;
	private int coordinate;	// 0: cartesian, 1: spherical
	/**
	 * Current absolute position of the nest; deltas are added to it, and Apply replaces it, so
	 * later deltas build on applied moves.
	 */
	private double[] position;
	private double[] temp;
	/**
	 * Formats the Current labels with at most 8 fraction digits, so 1.123456789 shows as
	 * 1.12345679; default-locale grouping separators may appear.
	 */
	private NumberFormat form = NumberFormat.getNumberInstance();
	
	// The simulator
        private TrackerSimInterface trkKeystoneSim;

	/**
	 * Re-enables OK whenever text is inserted into or removed from a delta field, undoing the
	 * disabling done by Apply.
	 */
	class MyDocumentListener implements DocumentListener 
	{
	    	public void insertUpdate(DocumentEvent e)
	    	{
			ok.setEnabled(true);
		}
	    	public void removeUpdate(DocumentEvent e) 
	    	{
			ok.setEnabled(true);
		}
	    	public void changedUpdate(DocumentEvent e) 
	    	{
		}
	}

	//Parameterized constructor
	public NestMRDialog(JFrame parent, LinkedList nests, LinkedList trackers, int nestIndex, 
		int flagValue, int coordType, SimuData data, TrackerSimInterface tracker)
	{
		super(parent, Constants.NEST_DIALOG_TITLE[2], true);
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension d = tk.getScreenSize();
		setLocation(d.width / 2, d.height / 2);
		setSize(300, 280);
		setResizable(false);

		simuData = data;
		
		trkKeystoneSim = tracker;
		
		posDeltaIn = new JTextField[3];
		coordLabel = new JLabel[3];
		
     //tracker list clone
     trackerList = new LinkedList();
     Trackers tempTracker = new Trackers();
	 Trackers tempTrackerClone = new Trackers();
	
		
		for (int i = 0; i < trackers.size(); i++)
		{
			tempTracker = (Trackers)trackers.get(i);
			tempTrackerClone = (Trackers)tempTracker.clone();
			
			trackerList.add(i, tempTrackerClone);
		}

      //nest list clone
     nestList = new LinkedList();
     Nest tempNest = new Nest();
	 Nest tempNestClone = new Nest();
	
		
		for (int j = 0; j < nests.size(); j++)
		{
			tempNest = (Nest)nests.get(j);
			// Nest.clone is shallow, so each clone shares its position array with the caller's
			// nest, but setAbsPosition swaps the reference instead of writing into it, leaving the
			// caller's values intact.
			tempNestClone = (Nest)tempNest.clone();
			
			nestList.add(j, tempNestClone);
		}
		index = nestIndex;
		flag = flagValue;
		coordinate = coordType;
		okClick = false;
		temp = new double[3];
		
		// nestIndex must be a valid index into nests, or get throws IndexOutOfBoundsException.
		Nest nst = (Nest)nestList.get(index);
		nest = (Nest)nst.clone();
		position = nest.getPosition();
		form.setMaximumFractionDigits(8);
		
		buildMRDialog();
	}

	public boolean isOkClicked()
	{
		return okClick;	
	}

	public LinkedList showDialog()
	{
		show();
		return nestList;
	}

	public void actionPerformed(ActionEvent evt)
	{
		double posDelta[] = new double[3];
		
		if ((evt.getSource() == ok) || (evt.getSource() == apply))
		{
			for (int i = 0; i < 3; i++)
			{
				if (posDeltaIn[i].getText().equals(""))
				{
					JOptionPane.showConfirmDialog(this, "Please provide nest's complete position",
							"Error", JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				else
				{
					posDelta[i] = (new Double(posDeltaIn[i].getText().trim())).doubleValue();
					// Input is a delta: with a current X of 2.0, typing 0.5 gives a new X of 2.5.
					posDelta[i] += position[i];
				}
			}

			double[] xyz = new double[3];
			
			// Here posDelta is (azimuth, zenith, distance), matching the label order, so index 1
			// is the zenith tested against [-π, 0].
			if (coordinate == 1) //spherical
			{
				if ((posDelta[1] >= -Math.PI) && (posDelta[1] <= 0.0))
       				{
					// Change to front surface
					posDelta = simuData.back_to_front(posDelta[0], posDelta[1], posDelta[2]);       				
				}
				
				xyz = simuData.sphere_to_cart(posDelta[0], posDelta[1], posDelta[2]);
			}
			else
			{
				xyz = posDelta;
			}

			// Tracker positions are used as stored, against the Cartesian xyz, and a gap of 0.1 or
			// less counts as a clash: a new point (1.05, 0, 0) and a tracker at (1, 0, 0) are 0.05
			// apart, so the move is refused and nothing is stored.
			for (int i = 0; i < trackerList.size(); i++)
			{
				Trackers tk = (Trackers)trackerList.get(i);
				double[] p = tk.getPosition();
				if (Math.sqrt(Math.pow(xyz[0] - p[0], 2) + Math.pow(xyz[1] -p[1], 2) + Math.pow(xyz[2] - p[2], 2)) <= 0.1)
				{
					JOptionPane.showConfirmDialog(this, "This nest is too close to a tracker, please enter another position.",
						"Error", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.ERROR_MESSAGE);
					return;					
				}			
			}
			
			for (int j = 0; j < nestList.size(); j++)
			{
				// The moved nest is skipped, so its own old position can't block it; in spherical
				// mode other nests go through sphere_to_cart so both sides are Cartesian.
				if (j != index)
				{
					Nest nt = (Nest)nestList.get(j);
					double[] p = nt.getPosition();
					
					double[] xyz1 = new double[3];
			
					if (coordinate == 1) //spherical
					{
						xyz1 = simuData.sphere_to_cart(p[0], p[1], p[2]);
					}
					else
					{
						xyz1 = p;
					}
						
					if (Math.sqrt(Math.pow(xyz[0] - xyz1[0], 2) + Math.pow(xyz[1] -xyz1[1], 2) + 
						Math.pow(xyz[2] - xyz1[2], 2)) <= 0.1)
					{
						JOptionPane.showConfirmDialog(this, "This nest is too close to another nest, please enter another position.",
							"Error", JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.ERROR_MESSAGE);
						return;							
					}
				}			
			}							
			
			// Apply keeps the dialog open: OK stays disabled until a delta field is edited, the
			// Current labels show the new position, and position takes it. Applying the same 1.0 X
			// delta twice therefore moves the nest by 2.0.
			if (evt.getSource() == apply)
			{
				ok.setEnabled(false);
				for(int i = 0; i < 3; i++)
				{
					String coordLa = form.format(posDelta[i]);
      					coordLabel[i].setText(coordLa);
      					position = posDelta;
				}
				
			}
			
			// In spherical mode this stores posDelta after any back_to_front conversion, still
			// spherical, not xyz.
			nest.setAbsPosition(posDelta);
			nestList.set(index, nest);
			trkKeystoneSim.setSimPosition(coordinate, nest);
			// Set for Apply as well, so a Cancel after Apply still reports that a change was
			// stored.
			okClick = true;
			
			if(evt.getSource() == ok)
				dispose();
		}
		else
		{
			// Only Cancel reaches here among the registered buttons; without an earlier Apply,
			// okClick stays false and the returned list is the unchanged copy.
			dispose();
		}
		
		
	}

	// Build the interface.
	private void buildMRDialog()
	{
		JPanel panel = new JPanel();
		GridBagLayout  layout = new GridBagLayout();
		panel.setLayout(layout);

		GridBagConstraints gbc = new GridBagConstraints();
		
		// Label
		JLabel nameLabel = new JLabel("Name");
		JLabel nLabel = new JLabel(nest.getNestName());
			
		// Labels include coordinates for nest's orignial position
		JLabel xLabel = new JLabel("X");
		JLabel yLabel = new JLabel("Y");
		JLabel zLabel = new JLabel("Z");
		JLabel azimuthLabel = new JLabel("Azimuth");
		JLabel zenithLabel = new JLabel("Zenith");
		JLabel distanceLabel = new JLabel("Distance");
		JLabel nestLabel = new JLabel(nest.getNestName());
		
		// Labels for the delta coordinates
		JLabel xLabel1 = new JLabel("X");
		JLabel yLabel1 = new JLabel("Y");
		JLabel zLabel1 = new JLabel("Z");
		JLabel azimuthLabel1 = new JLabel("Azimuth");
		JLabel zenithLabel1 = new JLabel("Zenith");
		JLabel distanceLabel1 = new JLabel("Distance");

		gbc.weightx = 100.0;
		gbc.weighty = 100.0;

		gbc.insets.left = 5;
		gbc.insets.right = 23;
		gbc.insets.top = 5;
		add(nameLabel, gbc, panel, 0, 0, 1, 1);
		add(nLabel, gbc, panel, 1, 0, 1, 1);
		gbc.insets.left = 5;
		
		//Panel to group labels
		JPanel currentPanel = new JPanel();
		currentPanel.setLayout(layout);
		GridBagConstraints cgbc = new GridBagConstraints();
		Border etched = BorderFactory.createEtchedBorder();
        	Border cTitled = BorderFactory.createTitledBorder(etched, "Current");
		currentPanel.setBorder(cTitled);

		cgbc.insets.left = 10;
		cgbc.insets.right = 25;
		
		if (coordinate == 0)
		{
			add(xLabel, cgbc, currentPanel, 0, 0, 1, 1);	
			add(yLabel, cgbc, currentPanel, 0, 1, 1, 1);
			add(zLabel, cgbc, currentPanel, 0, 2, 1, 1);
		}
		else
		{
			add(azimuthLabel, cgbc, currentPanel, 0, 0, 1, 1);	
			add(zenithLabel, cgbc, currentPanel, 0, 1, 1, 1);
			add(distanceLabel, cgbc, currentPanel, 0, 2, 1, 1);
		}

		for (int i = 0; i < 3; i++)
		{
			String coordLa = form.format(position[i]);
			coordLabel[i] = new JLabel(coordLa);
			add(coordLabel[i], cgbc, currentPanel, 1, i, 1, 1);
		}
		
		add(currentPanel, gbc, panel, 0, 1, 3, 3);
		
		//Panel to group labels
		JPanel deltaPanel = new JPanel();
		deltaPanel.setLayout(layout);
		GridBagConstraints dgbc = new GridBagConstraints();
        	Border dTitled = BorderFactory.createTitledBorder(etched, "Delta");
		deltaPanel.setBorder(dTitled);

		dgbc.insets.left = 10;
		dgbc.insets.right = 15;
		
		if (coordinate == 0)
		{
			add(xLabel1, dgbc, deltaPanel, 0, 0, 1, 1);	
			add(yLabel1, dgbc, deltaPanel, 0, 1, 1, 1);
			add(zLabel1, dgbc, deltaPanel, 0, 2, 1, 1);
		}
		else
		{
			add(azimuthLabel1, dgbc, deltaPanel, 0, 0, 1, 1);	
			add(zenithLabel1, dgbc, deltaPanel, 0, 1, 1, 1);
			add(distanceLabel1, dgbc, deltaPanel, 0, 2, 1, 1);
		}
		
		MyDocumentListener myDocumentListener = new MyDocumentListener();
		
		// Text field to handle nest's position input
		for (int j = 0; j < 3; j++)
		{
			// Fields start at 0.0, so OK with no edits keeps the nest in place, though the
			// closeness checks still run.
			posDeltaIn[j] = new JTextField("0.0", 8);
			posDeltaIn[j].getDocument().addDocumentListener(myDocumentListener);
			add(posDeltaIn[j], dgbc, deltaPanel, 1, j, 1, 1);
		}
		
		add(deltaPanel, dgbc, panel, 0, 5, 3, 3);

		// Ok, Cancel and Apply buttons
		ok = new JButton("OK");
		cancel = new JButton("Cancel");
		apply = new JButton("Apply");

		ok.addActionListener(this);
		cancel.addActionListener(this);
		apply.addActionListener(this);

		gbc.insets.top = 15;
		gbc.insets.bottom = 5;
		gbc.insets.right = 10;
		
		gbc.insets.left = 5;
		add(ok, gbc, panel, 0, 8, 1, 1);
		add(cancel, gbc, panel, 1, 8, 1, 1);
		add(apply, gbc, panel, 2, 8, 1, 1);

		getContentPane().add(panel);
	}

	// Add Component method
	private void add(Component c, GridBagConstraints gbc, JPanel panel, int x, int y, int w, int h)
	{
		gbc.gridx = x;	
		gbc.gridy = y;	
		gbc.gridwidth = w;
		gbc.gridheight = h;

		panel.add(c, gbc);
	}
}
