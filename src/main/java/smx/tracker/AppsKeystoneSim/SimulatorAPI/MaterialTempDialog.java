/*
 * Modal dialog that edits a copy of a MaterialTemp: a temperature typed as text and a status word
 * shown as five checkboxes, one per bit (0x1, 0x2, 0x40, 0x200, 0x400). showDialog blocks until OK
 * or Cancel disposes the dialog and then returns the copy even after Cancel, so callers check
 * isOKClicked first.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class MaterialTempDialog extends JDialog implements ActionListener
{
	// The material temperature information.
	private MaterialTemp materialTemp;

	//widgets
	private JTextField tempField;
	private JLabel tempLabel;
	private JButton ok;
	private JButton cancel;
	private JCheckBox hwError;
	private JCheckBox inaccValue;
	private JCheckBox manualValue;
	private JCheckBox supdataInacc;
	private JCheckBox supdataError;

	// true if user clicked OK
	private boolean okClick;
	
	private int bits;
	
	public MaterialTempDialog(JFrame parent, String title, MaterialTemp material)
	{
		// The true argument makes the dialog modal, which is what lets showDialog wait for the
		// user.
		super(parent, title, true);
		Toolkit tk = Toolkit.getDefaultToolkit();
		setSize(300, 260);
		Dimension d = tk.getScreenSize();
		// Puts the dialog's top-left corner at the screen midpoint, so a 1920x1080 screen places
		// it at (960, 540), below and right of centre.
		setLocation(d.width * 1 / 2, d.height * 1 / 2);
		setResizable(false);

		okClick = false;
		bits = 0;

		// The dialog works on the clone's result rather than the passed object, and buildInterface
		// reads it, so the clone must come first.
		materialTemp = (MaterialTemp)material.clone();
		buildInterface();
	}

	public MaterialTemp showDialog()
	{
		show();
		return materialTemp;
	}

	public boolean isOKClicked() 
	{ 
		return okClick; 
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == ok)
		{
			// Only an exactly empty field is rejected here, and the dialog stays open for another
			// try.
			if (tempField.getText().equals(""))
			{
				JOptionPane.showConfirmDialog(
					this, "Please provide a temperature.",
					"Error", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			materialTemp.setTemperature((new Double(tempField.getText().trim())).doubleValue());
			// Each checkbox owns a distinct bit, so the sum equals a bitwise OR: Hardware Error
			// plus Manual Value gives 0x1 + 0x40 = 0x41. The result replaces the old status
			// outright, so bits outside these five are not carried over.
			bits = (hwError.isSelected() ? 0x1:0x0) + (inaccValue.isSelected() ? 0x2:0x0)
				+ (manualValue.isSelected() ? 0x40:0x0) + (supdataInacc.isSelected() ? 0x200:0x0)
				+ (supdataError.isSelected() ? 0x400:0x0);
			materialTemp.setStatus(bits);

			okClick = true;
			dispose();
		}
		else if (evt.getSource() == cancel)
		{
			dispose();
		}
	}
	
	// Build the interface.
	private void buildInterface()
	{
		tempLabel = new JLabel("Temperature");
		tempField = new JTextField((new Double(materialTemp.getTemperature())).toString(), 5);
		hwError = new JCheckBox("Hardware Error");
		inaccValue = new JCheckBox("Value Inaccurate");
		manualValue = new JCheckBox("Manual Value");
		supdataInacc = new JCheckBox("Supporting Data Inaccurate");
		supdataError = new JCheckBox("Supporting Data Error");
		

		// Checkbox clicks reach actionPerformed but match neither the ok nor the cancel branch, so
		// they change nothing until OK reads their state.
		hwError.addActionListener(this);
		inaccValue.addActionListener(this);
		manualValue.addActionListener(this);
		supdataInacc.addActionListener(this);
		supdataError.addActionListener(this);

		JPanel panel = new JPanel();
		GridBagLayout  layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints gbc = new GridBagConstraints();

		// gbc is shared by every add call and its insets are never reset, so each setting carries
		// over: the status panel inherits left 15, and both buttons inherit right 5.
		gbc.insets.left = 25;
		add(tempLabel, gbc, panel, 0, 0, 1, 1);
		
		gbc.insets.left = 15;
		add(tempField, gbc, panel, 1, 0, 1, 1);

		JPanel statusPanel = new JPanel();
		Border etched = BorderFactory.createEtchedBorder();
        	Border coordTitled = BorderFactory.createTitledBorder(etched, "Status");
		statusPanel.setBorder(coordTitled);

		Box b = Box.createVerticalBox();
		b.add(hwError);
		b.add(inaccValue);
		b.add(manualValue);
		b.add(supdataInacc);
		b.add(supdataError);
		
		// Default dialog setting.
		if (((materialTemp.getStatus() & 0x1) / 0x1) == 1)
			hwError.setSelected(true);
		
		// Masking leaves either 0 or the bit itself, so dividing by the bit gives 1 only when it
		// is set; for status 0x41 this ticks Hardware Error and Manual Value.
		if (((materialTemp.getStatus() & 0x2) / 0x2) == 1)
			inaccValue.setSelected(true);
			
		if (((materialTemp.getStatus() & 0x40) / 0x40) == 1)
			manualValue.setSelected(true);

		if (((materialTemp.getStatus() & 0x200) / 0x200) == 1)
			supdataInacc.setSelected(true);
			
		if (((materialTemp.getStatus() & 0x400) / 0x400) == 1)
			supdataError.setSelected(true);

		
		statusPanel.add(b);

		// Add status panel.
		gbc.insets.right = 5;
		add(statusPanel, gbc, panel, 0, 3, 2, 6);
		
		// Add ok and cancel button
		ok = new JButton("OK");
		cancel = new JButton("Cancel");
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		add(ok, gbc, panel, 0, 10, 1, 1);
		gbc.insets.left = 10;
		gbc.insets.right = 5;
		add(cancel, gbc, panel, 1, 10, 1, 1);

		ok.addActionListener(this);
		cancel.addActionListener(this);

		getContentPane().add(panel);
	}

	// Add Component method.
	public void add(Component c, GridBagConstraints gbc, JPanel panel, int x, int y, int w, int h)
	{
		gbc.gridx = x;	// The x index of the grid.
		gbc.gridy = y;	// The y index of the grid.
		gbc.gridwidth = w;	// The span of the grid from beginning to end.
		gbc.gridheight = h;	// The span of the grid from top to bottom

		panel.add(c, gbc);
	}
}
