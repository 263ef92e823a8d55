/*
 * Modal dialog that asks for a new nest's name and three position values: X/Y/Z when coordinate is
 * 0, otherwise azimuth/zenith/distance. On OK it checks, in this order, that the name is non-empty
 * and unused, that all three fields are filled, and that the point is more than 0.1 from every
 * tracker and every existing nest. When coordinate is 1 these distances are measured after
 * SimuData converts the values to Cartesian. A nest that passes is appended to the dialog's own
 * cloned nest list, which showDialog returns; isOkClicked reports whether that happened.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

// A dialog to allow user define a new nest

public class TargetNewNestDialog extends JDialog implements ActionListener {

	/**
	 * Created in the constructor; it is named, positioned and appended only after every OK check
	 * passes.
	 */
	private Nest nest;
	private SimuData simuData;

	private JButton ok;
	private JButton cancel;
	private JButton current;

	private LinkedList nestList;
	private LinkedList trackerList;

	private JTextField nameIn;
	/**
	 * Three fields for grid rows 1 to 3, read in that order as p[0], p[1] and p[2].
	 */
	private JTextField[] posIn;

	private boolean okClick;
	private int coordinate;		// coordinate system flag


	public TargetNewNestDialog(JFrame parent, LinkedList llnest, LinkedList lltracker, int coord, SimuData sd) {
		super(parent,"New Nest", true);
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension d = tk.getScreenSize();
		// Places the dialog's top-left corner a sixth of the screen width from the left and
		// halfway down.
		setLocation(d.width/6, d.height/2);
		setSize(300,220);
		setResizable(false);

		simuData = sd;
		posIn = new JTextField[3];

		int i, j;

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

		coordinate = coord;
		okClick = false;
		nest = new Nest();
		buildNMADialog();
	}

	public boolean isOkClicked() {
		return okClick;
	}

	/**
	 * Blocks until dispose(); the returned list is one longer than the input only if OK passed
	 * every check.
	 */
	public LinkedList showDialog() {
		show();
		return nestList;
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == ok) {

			double[] p = new double[3];

			if (nameIn.getText().equals(""))
			{
				JOptionPane.showConfirmDialog(this,
						"Please provide a nest name",
						"Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
				return;
			}
			for (int count = 0; count <nestList.size(); count ++)
			{
				if (nameIn.getText().equals(((Nest)nestList.get(count)).getNestName()))
				{
					JOptionPane.showConfirmDialog(this,
							"This nest name already exsit, " +
							"please enter another name.",
							"Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			for (int i=0; i<3; i++) {
				if (posIn[i].getText().equals("")) {
					JOptionPane.showConfirmDialog(this,
							"Please provide nest's complete position",
							"Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The text is trimmed before parsing, so it must then read as a double; only a
				// field that is exactly empty is rejected above.
				p[i] = (new Double(posIn[i].getText().trim())).doubleValue();
			}

			double[] xyz = new double[3];

			if (coordinate == 1)
			{
				// When coordinate is 1 and the second value lies in [-π, 0] inclusive, p is first
				// replaced by back_to_front's result. That replaced p is what setAbsPosition
				// stores later.
				if (p[1] >= -Math.PI && p[1] <= 0)
				{
					p = simuData.back_to_front(p[0], p[1], p[2]);
				}
				xyz = simuData.sphere_to_cart(p[0], p[1], p[2]);

			}
			else
			{
				// xyz and p now share one array.
				xyz = p;
			}
			for (int i = 0; i<trackerList.size(); i++)
			{
				Trackers tk = (Trackers)trackerList.get(i);

				double[] pos = tk.getPosition();

				// Euclidean distance, inclusive: a tracker at (0,0,0) and a nest at (0.06,0.08,0)
				// are exactly 0.1 apart and are rejected.
				if (Math.sqrt(Math.pow(pos[0]-xyz[0],2) + Math.pow(pos[1]-xyz[1],2) + Math.pow(pos[2]-xyz[2],2)) <= 0.1)
				{
					JOptionPane.showConfirmDialog(this,
							"This nest is too close to a tracker, please enter another position.",
							"Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			for (int j = 0; j<nestList.size(); j++)
			{
				Nest nt = (Nest)nestList.get(j);

				double[] pos = nt.getPosition();

				double[] xyz1 = new double[3];

				// Existing nest positions get only sphere_to_cart, without the back_to_front step
				// applied to the new point.
				if (coordinate == 1)
				{
					xyz1 = simuData.sphere_to_cart(pos[0], pos[1], pos[2]);

				}
				else
				{
					xyz1 = pos;
				}
				if (Math.sqrt(Math.pow(xyz1[0]-xyz[0],2) + Math.pow(xyz1[1]-xyz[1],2) + Math.pow(xyz1[2]-xyz[2],2)) <= 0.1)
				{
					JOptionPane.showConfirmDialog(this,
							"This nest is too close to another nest, please enter another position.",
							"Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			nest.setNestName(nameIn.getText());
			// Stores p, the values as entered (after any back_to_front), not the Cartesian xyz.
			nest.setAbsPosition(p);
			nestList.add(nest);
			okClick = true;
		}
		// Reached by Cancel and after a successful OK; every failed check returned earlier and
		// keeps the dialog open.
		dispose();
	}

	/**
	 * Row 0 holds the name, rows 1 to 3 the labelled position fields, and row 4 the buttons.
	 */
	private void buildNMADialog() {
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		GridBagConstraints gbc = new GridBagConstraints();

		JLabel nameLabel = new JLabel("Name");
		JLabel nLabel = new JLabel(nest.getNestName());
		JLabel xLabel = new JLabel("X");
		JLabel yLabel = new JLabel("Y");
		JLabel zLabel = new JLabel("Z");

		JLabel azimuthLabel = new JLabel("Azimuth");
		JLabel zenithLabel = new JLabel("Zenith");
		JLabel distanceLabel = new JLabel("Distance");

		gbc.weightx = 100.0;
		gbc.weighty = 100.0;
		gbc.insets.top = 10;
		gbc.insets.left = 30;
		gbc.insets.right = 10;

		add(nameLabel, gbc, panel, 0, 0, 1, 1);
		nameIn = new JTextField(nest.getNestName(), 10);
		add(nameIn, gbc, panel, 1, 0, 2,1);

		if (coordinate == 0)	// Rectangular coordinate system
		{
			add(xLabel, gbc, panel, 0, 1, 1,1);
			add(yLabel, gbc, panel, 0, 2, 1,1);
			add(zLabel, gbc, panel, 0, 3, 1,1);
		}
		else
		{
			add(azimuthLabel, gbc, panel, 0, 1, 1,1);
			add(zenithLabel, gbc, panel, 0, 2, 1,1);
			add(distanceLabel, gbc, panel, 0, 3, 1,1);
		}

		nest.getPosition();
		for (int count = 0; count < 3; count++) {
			posIn[count] = new JTextField("", 10);
			add(posIn[count], gbc, panel, 1, count + 1, 2, 1);
		}

		ok = new JButton("OK");
		cancel = new JButton("Cancel");

		ok.addActionListener(this);
		cancel.addActionListener(this);

		// gbc is shared, so these insets apply to every component added after this point.
		gbc.insets.top = 15;
		gbc.insets.bottom = 5;
		gbc.insets.right = 10;
		gbc.insets.left = 10;

		add(ok, gbc, panel, 0, 4, 1, 1);
		add(cancel, gbc, panel, 1, 4, 1, 1);

		getContentPane().add(panel);
	}
	/**
	 * Reusing one gbc is possible because GridBagLayout stores a copy of the constraints when each
	 * component is added.
	 */
	private void add (Component c, GridBagConstraints gbc, JPanel panel, int x, int y, int w, int h) {
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		panel.add(c, gbc);
	} 
}
