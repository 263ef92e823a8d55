/*
 * Modal dialog that adds or edits one tracker in copies of the caller's tracker and nest lists.
 * The mode sets the action: 0 adds a tracker with name, IP and pose. 1 sets an absolute pose. 2
 * adds the entered offsets to the current pose. 3 changes only the IP, with the pose fields
 * read-only. On OK, actionPerformed validates the input, updates the copies, sets okClick and
 * disposes; validation errors keep the dialog open. showDialog blocks until the dialog closes and
 * returns the tracker copy; getNestList returns the nest copy. The caller checks isOKClicked to
 * know whether anything changed.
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
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class TrackerDialog extends JDialog implements ActionListener{
    
    /**
     * Working lists filled from the caller's lists by cloning each element.
     */
    private LinkedList trackerList, nestList;
    private Trackers tracker;
    /**
     * The tracker's starting pose: the base for mode 2 offsets and the default field values in the
     * other modes.
     */
    private double [] position, rotation;
    private JTextField nameIn, IPaddressIn;
    private JTextField[] posIn, rotIn;
    private JButton ok, cancel;
    private boolean okClick;
    /**
     * flag holds the mode (0 add, 1 absolute edit, 2 offset edit, 3 IP edit); index is the edited
     * tracker's position in trackerList.
     */
    private int flag, index, coordinate;
    private SimuData simuData;
    
    public TrackerDialog(JFrame parent, LinkedList trackers, LinkedList nests, int trackerIndex, String title, int mode, int coordType, SimuData data) {
		super(parent, title, true);
		
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension d = tk.getScreenSize();
		// Puts the dialog's top-left corner at the centre of the screen.
		setLocation(d.width/2,d.height/2);
		
		setSize(300,220);
		setResizable(false);
		
		posIn = new JTextField[3];
		rotIn = new JTextField[3];
		int i;
		
		trackerList = new LinkedList();
		Trackers tempTracker = new Trackers();	
		Trackers tempTrackerClone = new Trackers();
		// Each tracker goes through clone() into a new list, so the caller's list object is not
		// modified here.
		for (i=0; i<trackers.size(); i++) {
			tempTracker = (Trackers) trackers.get(i);
			tempTrackerClone = (Trackers) tempTracker.clone();
			trackerList.add(i, tempTrackerClone);
		}
		
		nestList = new LinkedList();
		Nest tempNest = new Nest();
		Nest tempNestClone = new Nest();
		for (i=0; i<nests.size(); i++) {
			tempNest = (Nest) nests.get(i);
			tempNestClone = (Nest) tempNest.clone();
			nestList.add(i, tempNestClone);
		}
		
		flag = mode;
		index = trackerIndex;
		coordinate = coordType;
		okClick = false;
		simuData = data;
		
		
		// Add mode starts from a new tracker with a default IP; the other modes work on a clone of
		// the selected entry.
		if (flag == 0) {
			tracker = new Trackers();
			tracker.setIPAddress("203.0.113.100");
		} else {
			Trackers trk = (Trackers) trackerList.get(index);
			tracker = (Trackers) trk.clone();
		}
		
		position = tracker.getPosition();
		rotation = tracker.getRotation();
		
		buildTrackerDialog();
		
    }

    public boolean isOKClicked() {
		return (okClick);
    }

    public LinkedList showDialog() {
		
		show();
		
		return trackerList;
    }
    
    public LinkedList getNestList() { return nestList; }
    
    /**
     * Both buttons end in dispose(). Only OK runs validation, and each failed check returns early
     * with the dialog still open.
     */
    public void actionPerformed(ActionEvent evt) {
		
    	int i, n;
		Trackers tk;
		double[] pos = new double[3];
		double[] rot = new double[3];
		
    	if (evt.getSource() == ok) {
    		// In add mode the name must be non-empty and must not equal any existing tracker's
    		// name.
    		if (flag == 0) {
    			if (nameIn.getText().equals("")) {
    				JOptionPane.showConfirmDialog(this, "Please provide a tracker name.", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    				return;
    			} else {
    				for (i=0; i<trackerList.size(); i++) {
		    			tk = (Trackers) trackerList.get(i);
		    			if (nameIn.getText().equals(tk.getName())) {
		    				JOptionPane.showConfirmDialog(this, "This tracker name already exist, please enter another name", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
		    				return;
		    			}
		    		}
    			}
    		}
    		
    		if (flag == 0 || flag == 3) {
    			
    			if (IPaddressIn.getText().equals("")) {
    				JOptionPane.showConfirmDialog(this, "Please provide an IP address", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    				return;
    			} else {
	    			StringTokenizer t = new StringTokenizer(IPaddressIn.getText(), ".");
	    			if (t.countTokens() != 4) {
	    				JOptionPane.showConfirmDialog(this, "This is an invalid IP address, please enter a valid IP address", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
	    				return;
	    			} else {
	    				for(int i1=0; i1<4; i1++) {
						    String str = t.nextToken();
						    
						    if (Integer.parseInt(str.trim()) > 255 || Integer.parseInt(str.trim()) < 0) {
    				
	    							JOptionPane.showConfirmDialog(this, "This is an invalid IP address, please enter a valid IP address", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
	    							return;
	    				
	    						}
    					}
    					
	    			}
	    			
	    			// The IP text must not equal the IP of any entry in trackerList.
	    			for (i=0; i<trackerList.size(); i++) {
		    			tk = (Trackers) trackerList.get(i);
		    			if (IPaddressIn.getText().equals(tk.getIPAddress())) {
		    				JOptionPane.showConfirmDialog(this, "This IP address already exist, please enter another IP address", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
		    				return;
		    			}
	    			}
    			}
    		}
    			
    		// All six pose fields are required. In mode 2 the values are offsets: a current x of
    		// 5.0 with 1.5 entered gives 6.5.
    		for (n=0; n<3; n++) {
    			if (posIn[n].getText().equals("") || rotIn[n].getText().equals("")) {
    				JOptionPane.showConfirmDialog(this, "Please provide tracker's complete position", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
    				return;
    			}
    			pos[n] = new Double(posIn[n].getText().trim()).doubleValue();
        		rot[n] = new Double(rotIn[n].getText().trim()).doubleValue();
        		if (flag == 2) {
    				pos[n] = pos[n] + position[n];
    				rot[n] = rot[n] + rotation[n];
    			}
    		}
    		
    		// Mode 3 leaves the pose unchanged, so the distance checks are skipped.
    		if (flag != 3) {
    			for (i=0; i<trackerList.size(); i++) {
                
	    			// Edit modes skip the tracker's own entry so it is not compared with its old
	    			// position.
	    			if (flag != 0) {
	    				if (i != index) {
	    					tk = (Trackers) trackerList.get(i);
	    				} else {
	    					continue;
	    				}
	    			} else {
	    				tk = (Trackers) trackerList.get(i);
	    			}
	    			
	    			double[] p = tk.getPosition();
					
					// Rejects a Euclidean distance of 1.0 or less. For example, (0,0,0) against
					// (0.6,0.8,0) gives exactly 1.0 and is rejected.
					if ((Math.sqrt(Math.pow((pos[0]-p[0]), 2.0) + Math.pow((pos[1]-p[1]), 2.0) + Math.pow((pos[2]-p[2]), 2.0))) <= 1.0) {
						JOptionPane.showConfirmDialog(this, "This tracker is too close to another tracker, please enter another position.", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
			
				Nest nt;
			
				for (int j=0; j<nestList.size(); j++) {
					nt = (Nest) nestList.get(j);
				
					double[] p = nt.getPosition();
					double[] xyz = new double[3];
			
					// With coordinate 1 the nest positions are spherical and are converted to
					// Cartesian before the 0.1 distance test.
					if (coordinate == 1)
						xyz = simuData.sphere_to_cart(p[0], p[1], p[2]);
					else 
						xyz = p;
				
					if ((Math.sqrt(Math.pow((pos[0]-xyz[0]), 2.0) + Math.pow((pos[1]-xyz[1]), 2.0) + Math.pow((pos[2]-xyz[2]), 2.0))) <= 0.1) {
						JOptionPane.showConfirmDialog(this, "This tracker is too close to a nest, please enter another position.", "Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
            
    		}
			
			switch (flag) {
	    	case 0:
	    	
	    		tracker.setName(nameIn.getText());
	    		tracker.setIPAddress(IPaddressIn.getText());
	    		tracker.setAbsPosition(pos, rot);
	    		trackerList.add(tracker);
	    		
	    		// Adding a tracker also creates its "TMR_" nest at Constants.TMR_LOCATION moved by
	    		// the new pose through coordTransfer. With coordinate 0 the point is also passed
	    		// through sphere_to_cart before it is stored.
	    		Nest nt = new Nest();
	    		nt.setNestName("TMR_" + tracker.getName());
	    		double[] tranBack = Constants.TMR_LOCATION;
	    		tranBack = simuData.coordTransfer(tranBack, pos, rot);
	    		if (coordinate == 0) {
					tranBack = simuData.sphere_to_cart(tranBack[0], tranBack[1], tranBack[2]);
				}
	    		nt.setAbsPosition(tranBack);
	    		
	    		nestList.addLast(nt);
	    	
	    		break;
	    		
	    	// Modes 1 and 2 share this branch, because pos and rot already hold absolute values by
	    	// this point.
	    	case 1:
	    		
	    	case 2:
	    		
	    		tracker.setAbsPosition(pos, rot);
	    		trackerList.set(index, tracker);
	    		
	    		break;
	    		
	    	case 3:
	    		
	    		tracker.setIPAddress(IPaddressIn.getText());
	    		trackerList.set(index, tracker);
	    		break;
	    		
	    	}
			
			// okClick is set only after every validation step has passed.
			okClick = true;
    		
    	}
    	
				dispose();
    	
    }
    
    private void buildTrackerDialog() {
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 100;
		gbc.weighty = 100;
		gbc.insets.left = 5;
		gbc.insets.right = 35;
		
		JLabel nameLabel = new JLabel("Name");
		JLabel ipLabel = new JLabel("IP Address");
		
		JLabel nLabel = new JLabel(tracker.getName());
		JLabel iLabel = new JLabel(tracker.getIPAddress());
		
		add(nameLabel, gbc, panel, 0, 0, 1, 1);
		add(ipLabel, gbc, panel, 0, 1, 1, 1);
		
		// Mode 0 edits the name and IP, modes 1 and 2 only display them, and mode 3 edits only the
		// IP.
		switch (flag) {
	    	case 0:
	    		nameIn = new JTextField(tracker.getName(), 10);
	    		IPaddressIn = new JTextField(tracker.getIPAddress(), 10);
	    		add(nameIn, gbc, panel, 1, 0, 1, 1);
	    		add(IPaddressIn, gbc, panel, 1, 1, 1, 1);
	    		break;
	    	case 1:
	    	case 2:
	    		add(nLabel, gbc, panel, 1, 0, 1, 1);
	    		add(iLabel, gbc, panel, 1, 1, 1, 1);
	    		break;
	    	case 3:
	    		IPaddressIn = new JTextField(tracker.getIPAddress(), 10);
	    		add(nLabel, gbc, panel, 1, 0, 1, 1);
	    		add(IPaddressIn, gbc, panel, 1, 1, 1, 1);
	    		break;
    	}
		
		// These inset changes apply to every later add call that uses gbc.
		gbc.insets.left = 15;
		gbc.insets.right = 5;
		
		JPanel wlPanel = new JPanel();
		wlPanel.setLayout(layout);
		
		GridBagConstraints locgbc = new GridBagConstraints();
		locgbc.insets.top = 2;
		locgbc.insets.bottom = 2;
		locgbc.insets.left = 2;
		locgbc.insets.right = 2;
		
		Border etched = BorderFactory.createEtchedBorder();
		Border wlTitled = BorderFactory.createTitledBorder(etched, "World Location");
		wlPanel.setBorder(wlTitled);
		
		JLabel xlabel = new JLabel("X");
		JLabel ylabel = new JLabel("Y");
		JLabel zlabel = new JLabel("Z");
		
		add(xlabel, locgbc, wlPanel, 0, 0, 1, 1);
		add(ylabel, locgbc, wlPanel, 0, 1, 1, 1);
		add(zlabel, locgbc, wlPanel, 0, 2, 1, 1);
		
		for (int j=0; j<3; j++) {
			// Mode 2 fields start at 0.0 because the entered values are offsets.
			if (flag == 2) {
				posIn[j] = new JTextField("0.0",8);
			} else {
				posIn[j] = new JTextField(new Double(position[j]).toString(), 8);
			}
		
			add(posIn[j], locgbc, wlPanel, 1, j, 1, 1);
		}
		
		add(wlPanel, locgbc, panel, 0, 3, 1, 4);
		
		gbc.insets.left = 15;
		gbc.insets.right = 5;
		
		JPanel rPanel = new JPanel();
		rPanel.setLayout(layout);
		
		GridBagConstraints rotgbc = new GridBagConstraints();
		rotgbc.insets.top = 2;
		rotgbc.insets.bottom = 2;
		rotgbc.insets.left = 2;
		rotgbc.insets.right = 2;
		
		Border rTitled = BorderFactory.createTitledBorder(etched, "Rotation");
		rPanel.setBorder(rTitled);
		Box.createVerticalBox();
		
		JLabel rxlabel = new JLabel("RX");
		JLabel rylabel = new JLabel("RY");
		JLabel rzlabel = new JLabel("RZ");
		
		add(rxlabel, rotgbc, rPanel, 0, 0, 1, 1);
		add(rylabel, rotgbc, rPanel, 0, 1, 1, 1);
		add(rzlabel, rotgbc, rPanel, 0, 2, 1, 1);
		
		for (int l=0; l<3; l++) {
			
			if (flag == 2) {
				rotIn[l] = new JTextField("0.0",8);
			} else {
				rotIn[l] = new JTextField(new Double(rotation[l]).toString(), 8);
			}
			add(rotIn[l], rotgbc, rPanel, 1, l, 1, 1);
		}
		
		add(rPanel, gbc, panel, 1, 3, 1, 4);
		
		if (flag == 3) {
			for (int i=0; i<3; i++) {
				posIn[i].setEditable(false);
				rotIn[i].setEditable(false);
			}
		}
		
		gbc.insets.top = 10;
		
		ok = new JButton("OK");
		cancel = new JButton("Cancel");

        ok.addActionListener(this);
        cancel.addActionListener(this);

        add(ok, gbc, panel, 0, 8, 1, 1);
        add(cancel, gbc, panel, 1, 8, 1, 1);
        
        getContentPane().add(panel);
    }

    /**
     * Writes the grid position and span into the given constraints before adding. Other settings
     * such as insets carry over from earlier calls with the same constraints object.
     */
    public void add(Component c, GridBagConstraints gbc, JPanel panel, int x, int y, int w, int h) {
		
		gbc.gridx = x;
		gbc.gridy = y;
		
		gbc.gridwidth = w;
		gbc.gridheight = h;
		
		panel.add(c, gbc);
    }

}
