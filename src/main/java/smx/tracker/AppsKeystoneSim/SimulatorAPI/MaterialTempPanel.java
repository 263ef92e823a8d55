/*
 * Panel that shows a MaterialTemp's temperature and a one-line status summary, with a Modify
 * button that opens MaterialTempDialog on it. The value comes from a SimuData, either the default
 * built in the constructor or one given to setSimuData, and getSimuData writes the current value
 * back before returning it. An accepted edit is sent to the simulator, redrawn by setLabel and
 * marks the panel as modified.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/* The panel provides panel to show and modify material temperature.
 */
public class MaterialTempPanel extends mainPanel implements ActionListener
{
	//SimMaterialTemp
	private SimuData simuData;
	private MaterialTemp materialTemp;
	
	//widgets
	private JFrame parent;
	private JButton modify;
	private JLabel tempLabel, staLabel;
	
	// The simulator
	private TrackerSimInterface trkKeystoneSim;

	public MaterialTempPanel(JFrame parent, TrackerSimInterface tracker)
	{
		this.parent = parent;
		trkKeystoneSim = tracker;
		
		simuData = new SimuData();
		
		materialTemp = simuData.getMaterialTemp();
					
		// Must follow the materialTemp assignment, because building the panel calls setLabel on
		// it.
		buildMaterialPanel();
	}

	public void setSimuData(SimuData data)
	{
		simuData = data;
		
		materialTemp = simuData.getMaterialTemp();
		
		// The constructor has already created the labels, so they can be refreshed at once.
		setLabel();
	}
	public SimuData getSimuData()
	{
		simuData.setMaterialTemp(materialTemp);
		return simuData;
	}

	public void actionPerformed(ActionEvent evt)
	{
		Object source = evt.getSource();
		
		if (source == modify)
		{
			MaterialTempDialog d =
				new MaterialTempDialog(parent, "Modify Material Temperature", materialTemp);
			
			// showDialog returns the edited clone even after Cancel, so materialTemp takes
			// the dialog's copy only after OK.
			MaterialTemp edited = d.showDialog();

			// The simulator, the labels and the modified flag are updated only when OK was
			// clicked.
			if (d.isOKClicked() == true)
			{
				materialTemp = edited;
				trkKeystoneSim.setSimMaterialTempData(materialTemp);
				setLabel();
				setModifiedFlag(true);
			}
		}
	}

	private void setLabel()
	{
		tempLabel.setText((new Double(materialTemp.getTemperature())).toString());
		// Cases are checked in priority order and only the first match is shown: status 0x41 has
		// both Hardware Error and Manual Value set but shows Hardware Error. A nonzero status with
		// none of the five bits matches no branch and leaves the previous text.
		if (materialTemp.getStatus() == 0)
		{
			staLabel.setText("OK");
     	       	}
	        else if ((((materialTemp.getStatus() & 0x1) / 0x1) == 1))
		{
			staLabel.setText("Hardware Error");
        	        	
		}
                else if ((((materialTemp.getStatus() & 0x2) / 0x2) == 1)
			|| (((materialTemp.getStatus() & 0x40) / 0x40) == 1))
		{
			staLabel.setText("Value Problem");
                	
		}
             	else if ((((materialTemp.getStatus() & 0x200) / 0x200) == 1)
			|| (((materialTemp.getStatus() & 0x400) / 0x400) == 1))
		{
			staLabel.setText("Supporting Data Problem");
                	
		}
	}
	
	private void buildMaterialPanel()
	{
		modify = new JButton("Modify");
		modify.addActionListener(this);
		
		JPanel panel = new JPanel();
		GridBagLayout  layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints gbc = new GridBagConstraints();
		//Labels
		JLabel temperatureLabel, statusLabel;
		temperatureLabel = new JLabel("Temperature");
		statusLabel = new JLabel("Status");
		tempLabel = new JLabel();
		staLabel = new JLabel();

		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 100.0;
		gbc.weighty = 100.0;
		gbc.insets.right = 50;
		gbc.insets.left = 0;
		gbc.insets.top = 50;
		add(temperatureLabel, gbc, panel, 0, 0, 1, 1);
		gbc.insets.top = 10;
		add(statusLabel, gbc, panel, 0, 2, 1, 1);
		gbc.insets.right = 100;
		gbc.insets.top = 50;
		add(tempLabel, gbc, panel, 1, 0, 1, 1);
		gbc.insets.top = 10;
		add(staLabel, gbc, panel, 1, 2, 1, 1);
		gbc.insets.right = 10;
		// Runs only after tempLabel and staLabel are created above, since setLabel writes into
		// them.
		setLabel();
		
		// Modify sits in column 2 on row 1, between caption rows 0 and 2, with the right inset of
		// 10 set just before.
		add(modify, gbc, panel, 2, 1, 1, 1);

        add(panel);
	}

	private void add(Component c, GridBagConstraints gbc, JPanel panel, int x, int y, int w, int h)
	{
		gbc.gridx = x;	
		gbc.gridy = y;	
		gbc.gridwidth = w;
		gbc.gridheight = h;

		panel.add(c, gbc);
	}
	
	
}
