/*
 * Runs a modal dialog that edits four noise maxima (angular, radial, transverse, temperature) on
 * the object returned by cloning the given Noise. The constructor fills the text fields from that
 * clone. showDialog blocks until OK or Cancel disposes the window, then returns the clone. Only OK
 * writes the parsed values back and sets the flag that isOKClicked reports, so callers check that
 * flag before using the result.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GeneralDialog extends JDialog implements ActionListener 
{
  private Noise noise;
  private JButton ok;
  private JButton cancel;

  private JTextField angField;
  private JTextField radField;
  private JTextField traField;
  private JTextField temField;

  private boolean okClick;

  public GeneralDialog(JFrame parent, String title, Noise source) 
  {
  	// The third argument makes the dialog modal, which is why show() in showDialog blocks until
  	// dispose.
  	super(parent, title, true);

	Toolkit tk = Toolkit.getDefaultToolkit();
	setSize(350, 240);
	Dimension d = tk.getScreenSize();
	// This places the dialog's top-left corner, not its centre, at the middle of the screen.
	setLocation(d.width/2, d.height/2);
	setResizable(false);

	this.noise = (Noise) source.clone();
	okClick = false;
	buildGDInterface();
  }

  /**
   * This returns the clone whether or not OK was pressed, so use isOKClicked to tell them apart.
   */
  public Noise showDialog() 
  {
    show();
    return noise;
  }

  public boolean isOKClicked() 
  {
    return okClick;
  }

  public void actionPerformed(ActionEvent evt) 
  {
    // Events from any other source, such as Cancel, skip this block and only dispose, so the
    // values are left as they were.
    if (evt.getSource() == ok) 
    {
        if (angField.getText().equals("") || radField.getText().equals("") || traField.getText().equals("")
	     || temField.getText().equals("")) 
	    {
	      JOptionPane.showConfirmDialog(this, Constants.MODIFY_NOISE_EMPTY, Constants.ERR, JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
	      // Returning here without dispose keeps the dialog open so the user can fill in the
	      // missing field.
	      return;
	    }

	  // The indices 0 to 3 must match the getNoise indices used to fill the fields in
	  // buildGDInterface.
	  double values[] = new double[4];
	  values[0] = new Double(angField.getText().trim()).doubleValue();
	  values[1] = new Double(radField.getText().trim()).doubleValue();
	  values[2] = new Double(traField.getText().trim()).doubleValue();
	  values[3] = new Double(temField.getText().trim()).doubleValue();
	  noise.setNoise(values);
	  okClick = true;
	}

    dispose();
  }

  private void buildGDInterface() 
  {
	JPanel noisePanel = new JPanel();
	GridBagLayout layout = new GridBagLayout();
	noisePanel.setLayout(layout);
	GridBagConstraints gbc = new GridBagConstraints();
	
	JLabel angLabel = new JLabel("Max. Angular Noise");
	JLabel radLabel = new JLabel("Max. Radial Noise");
	JLabel traLabel = new JLabel("Max. Transverse Noise");
	JLabel temLabel = new JLabel("Max. Temperature Noise");
	angField = new JTextField((new Double(noise.getNoise()[0])).toString(), 10);
	radField = new JTextField((new Double(noise.getNoise()[1])).toString(), 10);
	traField = new JTextField((new Double(noise.getNoise()[2])).toString(), 10);
	temField = new JTextField((new Double(noise.getNoise()[3])).toString(), 10);
	ok = new JButton("OK");
	cancel = new JButton("Cancel");
	ok.addActionListener(this);
	cancel.addActionListener(this);

	// Add GUI to panel
	gbc.fill = gbc.BOTH;
	gbc.anchor = gbc.WEST;
	gbc.weightx =100;
	gbc.weighty =100;
	gbc.insets.top = 15;
	gbc.insets.left = 20;
	gbc.insets.right = 10;
	// Labels span columns 0 and 1, and fields sit in column 2 on rows 0 to 3. OK goes under column
	// 1 and Cancel under column 2 on row 4.
	add(angLabel,gbc,noisePanel,0,0,2,1);
	add(radLabel,gbc,noisePanel,0,1,2,1);
	add(traLabel,gbc,noisePanel,0,2,2,1);
	add(temLabel,gbc,noisePanel,0,3,2,1);
	add(angField,gbc,noisePanel,2,0,1,1);
	add(radField,gbc,noisePanel,2,1,1,1);
	add(traField,gbc,noisePanel,2,2,1,1);
	add(temField,gbc,noisePanel,2,3,1,1);
	gbc.insets.left = 42;
	gbc.insets.right = 42;
	gbc.insets.bottom = 8;
	add(ok,gbc,noisePanel,1,4,1,1);
	add(cancel,gbc,noisePanel,2,4,1,1);
	this.getContentPane().add(noisePanel);
  }

  private void add(Component c, GridBagConstraints gbc, JPanel panel, int x,int y,int w,int h) 
  {
	gbc.gridx=x; gbc.gridy=y; gbc.gridwidth=w; gbc.gridheight=h;
	panel.add(c,gbc);
  }
}
