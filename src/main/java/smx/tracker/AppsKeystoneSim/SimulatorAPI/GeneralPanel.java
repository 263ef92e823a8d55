/*
 * Builds a Swing panel for editing the general settings of a tracker simulation and holds the
 * tracker, nest and target lists, material temperature, noise levels and coordinate type that make
 * up its model. The panel listens to its own four buttons and two radio buttons, and all clicks
 * reach actionPerformed. Open parses a semicolon-commented text file through loadData, Save and
 * Save As write the same format back through saveData, Modify edits the noise through a dialog,
 * and the radio buttons convert nest positions when the coordinate type actually changes. On each
 * load a nest, and when a classmate is named also a target, is derived for every tracker; saveData
 * leaves these TMR_ entries out so they are rebuilt rather than duplicated. getSimuData copies the
 * panel's state back into the shared SimuData, and setSimuData takes it from there.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

/**
 * Extends mainPanel so the simulator can push and pull SimuData and read the modified flag.
 */
public class GeneralPanel extends mainPanel implements ActionListener
{
    /**
     * Shared model object; the fields below are written back into it by getSimuData, and noise and
     * coordinate also before each save.
     */
    private SimuData simuData;
    /**
     * Raw lists holding Trackers, Nest and Target objects; loadData replaces them with new lists
     * after a full parse, and the nest and target lists also hold the derived TMR_ entries.
     */
    private LinkedList trackerList, nestList, targetList;
    private MaterialTemp materialTemp;
    private Noise noise;
    private int coordinate; // 0 = cartesian, 1 = spherical

    private JFrame parent;
    private JButton save, saveAs, open, modify;
    private JRadioButton cartesian, spherical;
    private JLabel fileName, fileStatus;
    private JLabel ANLabel, RNLabel, TrNLabel, TeNLabel;
    private JFileChooser chooser;
    /**
     * Path that Save writes to: temp.dat at start, then the path picked in Save As, or in Open
     * once a file has been read through.
     */
    private String dataFile;
    /**
     * Receives the noise and coordinate type as soon as they are changed here, without waiting for
     * a save.
     */
    private TrackerSimInterface trkKeystoneSim;

    public GeneralPanel (JFrame frame, TrackerSimInterface trackerSim)
    {
        setLayout (new BorderLayout ());
        parent = frame;
        trkKeystoneSim = trackerSim;
        chooser = createFileChooser ();
        dataFile = "temp.dat";       // the file buildGeneralPanel loads
        simuData = new SimuData ();
        // These objects must exist before buildGeneralPanel, since loadData updates noise and
        // materialTemp in place and, when temp.dat cannot be read, appends a default tracker and
        // nest to trackerList and nestList.
        trackerList = new LinkedList ();
        nestList = new LinkedList ();
        targetList = new LinkedList ();
        noise = new Noise ();
        materialTemp = new MaterialTemp ();
        coordinate = simuData.getCoord ();

        buildGeneralPanel ();
    }

    // overriding the method in main panel
    public void setSimuData (SimuData data)
    {
        // The fields take whatever the given data returns; the radio buttons and noise labels are
        // not refreshed here.
        simuData = data;
        trackerList = data.getTrackerList ();
        nestList = data.getNestList ();
        targetList = data.getTargetList ();
        materialTemp = data.getMaterialTemp ();
        noise = simuData.getNoise ();
        coordinate = simuData.getCoord ();
        // getModifiedFlag comes from mainPanel; only when it is set does the status label change.
        if (getModifiedFlag ())
        {
            fileStatus.setText ("Modified");
        }
    }

    public SimuData getSimuData ()
    {
        // Every field is pushed back first, because loading, the noise dialog and the radio
        // buttons change only the fields.
        simuData.setTrackerList (trackerList);
        simuData.setNestList (nestList);
        simuData.setTargetList (targetList);
        simuData.setMaterialTemp (materialTemp);
        simuData.setNoise (noise);
        simuData.setCoord (coordinate);
        // The first tracker in the list becomes the current tracker; with an empty list the one
        // already in simuData is kept.
        if (trackerList.size () != 0)
            simuData.setTracker ((Trackers) trackerList.getFirst ());
        return simuData;
    }

    private JFileChooser createFileChooser ()
    {
        JFileChooser chooser = new JFileChooser ();

        // The dialog opens in the working directory, where the startup temp.dat is read from.
        chooser.setCurrentDirectory (new File ("."));
        chooser.setFileFilter (new FileFilter ()
        {
            public boolean accept (File file)
            {
                // Directories are accepted so the user can browse into them; the suffix check
                // ignores case, so MODEL.DAT is listed too.
                return file.getName ().toLowerCase ().endsWith (".dat")
                    || file.isDirectory ();
            }
            public String getDescription ()
            {
                return "Tracker Simulation Data (.dat)";
            }
        });
        chooser.setMultiSelectionEnabled (false);
        return chooser;
    }

    public void actionPerformed (ActionEvent evt)
    {
        Object source = evt.getSource ();
        if (source == open)
        {
            chooser.setDialogTitle ("Open");
            // Rescanning shows files written since the dialog was last open, such as one just
            // saved.
            chooser.rescanCurrentDirectory ();
            if (chooser.showOpenDialog (parent) == JFileChooser.APPROVE_OPTION)
            {
                // The whole path is kept, so the file read is the one chosen in any folder.
                String chosen = chooser.getSelectedFile ().getPath ();
                // loadData assigns a new list to trackerList only after the whole file parsed, so
                // an unchanged reference means the read failed and the file name and status stay
                // as they were.
                LinkedList oldTrackers = trackerList;
                loadData (chosen);
                // The radio buttons and labels are refreshed even on failure, since noise,
                // material temperature and coordinate may already hold values from lines read
                // before the error.
                setRadioButton ();
                setLabel ();
                if (trackerList != oldTrackers)
                {
                    dataFile = chosen;
                    fileName.setText (dataFile);
                    fileStatus.setText ("Original");
                    setModifiedFlag (true);
                }
            }
        }
        else if (source == saveAs)
        {
            chooser.setDialogTitle ("Save as");
            chooser.rescanCurrentDirectory ();
            if (chooser.showSaveDialog (parent) == JFileChooser.APPROVE_OPTION)
            {
                // The path is used as chosen or typed; no .dat suffix is added.
                dataFile = chooser.getSelectedFile ().getPath ();
                fileName.setText (dataFile);
                fileStatus.setText ("Original");
                // saveData writes noise and coordinate from simuData but the lists and material
                // temperature from the fields, so these two are copied into simuData first.
                simuData.setNoise (noise);
                simuData.setCoord (coordinate);
                saveData ();
            }
        }
        else if (source == save)
        {
            // Same copy as for Save As, so the file gets the current noise and coordinate.
            simuData.setNoise (noise);
            simuData.setCoord (coordinate);
            saveData ();
        }
        else if (source == modify)
        {
            // Whatever showDialog returns, on cancel as well, becomes the noise field and is sent
            // to the simulator.
            GeneralDialog gd =
            new GeneralDialog (parent, "Modify Noise Level", noise);
            noise = gd.showDialog ();
            trkKeystoneSim.setSimNoiseData(noise);
            // Only OK updates the labels and marks the file Modified; a cancel clears the modified
            // flag.
            if (gd.isOKClicked ())
            {
                setLabel ();
                fileStatus.setText ("Modified");
                setModifiedFlag (true);
            }
            else
                setModifiedFlag (false);

        }
        else if (source == cartesian)
        {
            // The status changes and the nest positions are converted only on a real switch.
            boolean convert = coordinate == 1;
            if (convert)
                fileStatus.setText ("Modified");
            coordinate = 0;
            // Each nest, the derived TMR_ nests included, is converted with sphere_to_cart and
            // stored back; when the coordinate was already 0 the loop does not run.
            for (int i = 0; convert && i < nestList.size (); i++)
            {
                double pchange[] = new double[3],
                pos[] = new double[3];
                Nest nt = (Nest) nestList.get (i);
                pos = nt.getPosition ();
                pchange = simuData.sphere_to_cart (pos[0], pos[1], pos[2]);
                nt.setAbsPosition (pchange);
            }
            // The flag is set and the simulator told on every click, even when nothing was
            // converted.
            setModifiedFlag (true);
            trkKeystoneSim.setSimCoordinate(coordinate);
        }
        else
        {
            // Reached for the spherical button, the only other control this panel is registered
            // on; it mirrors the cartesian case, converting with cart_to_sphere only when the
            // coordinate was 0.
            boolean convert = coordinate == 0;
            if (convert)
                fileStatus.setText ("Modified");
            coordinate = 1;
            for (int i = 0; convert && i < nestList.size (); i++)
            {
                double pchange[] = new double[3],
                pos[] = new double[3];

                Nest nt = (Nest) nestList.get (i);
                pos = nt.getPosition ();
                pchange = simuData.cart_to_sphere (pos[0], pos[1], pos[2]);
                nt.setAbsPosition (pchange);
            }
            setModifiedFlag (true);
            trkKeystoneSim.setSimCoordinate(coordinate);
        }
    }

    /**
     * Parses one model file into fresh lists and makes them the panel's lists only if nothing
     * throws during the read loop.
     */
    private void loadData (String fileName)
    {
        LinkedList forTracker = new LinkedList (),
        forNest = new LinkedList (), forTarget = new LinkedList ();
        try
        {
            BufferedReader reader = new BufferedReader (new FileReader (fileName));
            String line, name, classmate;
            int endIndex, startIndex;
            // a loop which reads the file line by line
            while ((line = reader.readLine ()) != null)
            {
                name = "";
                classmate = "";

                // Cut off the comment in the line
                String beforeComment, withoutName, withoutClassmate;
                // A ';' anywhere ends the data, even inside quotes; a line starting with ';', like
                // the headings saveData writes, becomes blank and is skipped.
                if ((endIndex = line.indexOf(';')) != -1)
                    beforeComment = line.substring(0, endIndex);
                else
                    beforeComment = line;
                // Ignore if read empty line
                if (beforeComment.trim ().equals (""))
                    continue;

                // Read in name and cut it off from the info line
                if ((startIndex = beforeComment.indexOf('"', 0)) != -1
                    && (endIndex = beforeComment.indexOf('"', startIndex + 1)) != -1)
                {
                    // An opening quote with no closing one is not taken as a name; it stays in the
                    // text and ends up inside a token.
                    name = beforeComment.substring(startIndex + 1, endIndex);
                    withoutName = beforeComment.substring(0, startIndex)
                        + beforeComment.substring(endIndex + 1);
                }
                else
                {
                    withoutName = beforeComment;
                }
                // Read in classmate and cut it off from the info line
                if ((startIndex = withoutName.indexOf('"', 0)) != -1
                    && (endIndex = withoutName.indexOf('"', startIndex + 1)) != -1)
                {
                    // The classmate is the next quoted pair once the name is removed; without one,
                    // classmate stays the empty string.
                    classmate = withoutName.substring(startIndex + 1, endIndex);
                    withoutClassmate = withoutName.substring(0, startIndex)
                        + withoutName.substring(endIndex + 1);
                }
                else
                {
                    withoutClassmate = withoutName;
                }
                // Worked example: TRACKER "T1" addr 1 2 3 0 0 0 "N1" leaves tokens TRACKER, addr,
                // 1, 2, 3, 0, 0, 0 with name T1 and classmate N1. A line of only quoted strings
                // leaves no token, so nextToken throws and the file is reported as corrupt.
                StringTokenizer t =
                    new StringTokenizer (withoutClassmate, " \t\n\r");
                // Categories other than the six tested below are skipped without error.
                String category = t.nextToken ();
                if (category.equals ("TRACKER"))
                {
                    Trackers tk = new Trackers ();
                    tk.setName (name);
                    tk.setIPAddress(t.nextToken ());
                    // classmate is never null here, so the empty string is stored when no second
                    // quoted value was given.
                    if (classmate != null)
                        tk.setClassmate(classmate);
                    double pos[] = new double[3];
                    double rot[] = new double[3];
                    for (int i = 0; i < 3; i++)
                    {
                        // Three position then three rotation values must follow the address; a
                        // missing one throws NoSuchElementException and a non-number
                        // NumberFormatException, both reported as file corruption.
                        pos[i] = new Double (t.nextToken ()).doubleValue ();
                    }
                    for (int j = 0; j < 3; j++)
                    {
                        rot[j] = new Double (t.nextToken ()).doubleValue ();
                    }
                    tk.setAbsPosition (pos, rot);
                    forTracker.add (tk);
                }
                else if (category.equals ("NEST"))
                {
                    Nest nt = new Nest ();
                    nt.setNestName(name);
                    if (classmate != null)
                        nt.setClassmateName(classmate);
                    double p[] = new double[3];
                    for (int i = 0; i < 3; i++)
                    {
                        p[i] = new Double (t.nextToken ()).doubleValue ();
                    }
                    nt.setAbsPosition (p);
                    forNest.add (nt);
                }
                else if (category.equals ("TARGET"))
                {
                    Target tg = new Target ();
                    tg.setTargetName (name);
                    tg.setClassmate(classmate);
                    // Only the exact token YES marks the target Blocked; any other token means not
                    // blocked, and a missing token counts as corruption.
                    if (t.nextToken ().equals ("YES"))
                        tg.setTargetStatus("Blocked");
                    else
                        tg.setTargetStatus("");
                    forTarget.add (tg);
                }
                else if (category.equals ("MATERIAL_TEMP"))
                {
                    // These values go into the existing MaterialTemp object at once, so they stay
                    // even if a later line fails.
                    materialTemp.setTemperature(new Double (t.nextToken ()).doubleValue ());
                    materialTemp.setStatus(new Integer (t.nextToken ()).intValue ());
                }
                else if (category.equals ("NOISE"))
                {
                    double n[] = new double[4];
                    // Values are read in groups of four until none remain, so with eight values
                    // the last four win; a count not divisible by four throws and is reported as
                    // corruption. With no values the noise becomes four zeros.
                    while (t.countTokens () != 0)
                    {
                        for (int i = 0; i < 4; i++)
                            n[i] = new Double (t.nextToken ()).doubleValue ();
                    }
                    noise.setNoise(n);
                }
                else if (category.equals ("COORDINATE_SYSTEM_TYPE"))
                {
                    // A missing value keeps the current coordinate; anything but 0 or 1, such as
                    // 2, falls back to 0.
                    if (t.countTokens () != 0)
                    {
                        coordinate = new Integer (t.nextToken ()).intValue ();
                        if (coordinate < 0 || coordinate > 1)
                            coordinate = 0;
                    }

                }
            }
            // The lists are swapped in only here; an exception above leaves the old lists, which
            // actionPerformed relies on.
            reader.close ();
            trackerList = forTracker;
            nestList = forNest;
            targetList = forTarget;

            // Each tracker gets a nest named TMR_ plus its name, and, with a classmate, a target
            // named after that classmate linked back to the nest; saveData skips both, so they are
            // rebuilt on every load.
            for (int i = 0; i < trackerList.size (); i++)
            {
                Trackers tk = (Trackers) trackerList.get (i);
                Nest nt = new Nest ();
                if (!tk.getClassmate().equals ("")) {
                    nt.setClassmateName(tk.getClassmate());
                }
                nt.setNestName("TMR_" + tk.getName());
                // The TMR location goes through coordTransfer with the tracker's position and
                // rotation; the result goes through sphere_to_cart only when the coordinate type
                // is 0.
                double[] tranBack = Constants.TMR_LOCATION;
                tranBack = simuData.coordTransfer(tranBack,
                    tk.getPosition(),
                    tk.getRotation());
                // change to cartesian coordinate
                if (coordinate == 0)
                    tranBack = simuData.sphere_to_cart(tranBack[0],
                        tranBack[1], tranBack[2]);
                nt.setAbsPosition (tranBack);
                nestList.add (nt);

                // Target
                Target tg = new Target ();
                // A target is added only for a tracker with a classmate; the nest above is added
                // in either case.
                if (!tk.getClassmate().equals ("")) {
                    tg.setTargetName(tk.getClassmate());
                    tg.setClassmate("TMR_" + tk.getName());
                    targetList.add (tg);
                }
            }

            // With no TRACKER line a default tracker and its TMR nest are created, with no
            // classmate and so no target.
            if (trackerList.size () == 0)
            {
                Trackers trks = new Trackers ();
                trks.setIPAddress("128.128.128.100");
                trks.setName("DefaultTracker");
                trackerList.add (trks);

                Nest nst = new Nest ();
                nst.setNestName("TMR_DefaultTracker");
                double[] tranBacks = Constants.TMR_LOCATION;
                tranBacks = simuData.coordTransfer(tranBacks,
                    trks.getPosition(),
                    trks.getRotation());
                // change to cartesian coordinate
                if (coordinate == 0)
                    tranBacks = simuData.sphere_to_cart(tranBacks[0],
                        tranBacks[1], tranBacks[2]);
                nst.setAbsPosition(tranBacks);
                nestList.add (nst);
            }
        }
        catch (IOException e)
        {
            // When the file cannot be opened or read, as on a first run without temp.dat, the
            // default tracker and nest are appended to the current lists, so trackerList keeps its
            // reference and Open leaves the file name unchanged. Here the position always goes
            // through sphere_to_cart.
            Trackers trks = new Trackers ();
            trks.setIPAddress("128.128.128.100");
            trks.setName("DefaultTracker");
            trackerList.add (trks);

            Nest nst = new Nest ();
            nst.setNestName("TMR_DefaultTracker");
            double[] tranBacks = Constants.TMR_LOCATION;
            tranBacks = simuData.coordTransfer(tranBacks,
                trks.getPosition(), trks.getRotation());

            // change to cartesian coordinate
            tranBacks = simuData.sphere_to_cart(tranBacks[0], tranBacks[1], tranBacks[2]);
            nst.setAbsPosition(tranBacks);
            nestList.add (nst);
        }
        catch (NoSuchElementException e)
        {
            // fileName here is the String parameter, which hides the label field, so the message
            // shows the path that failed.
            JOptionPane.showMessageDialog (parent,
                fileName + " " + "File corruption",
                "ERROR", JOptionPane.ERROR_MESSAGE);
        }
        catch (NumberFormatException e)
        {
            JOptionPane.showMessageDialog (parent,
                fileName + " " + "File corruption",
                "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes the model in the format loadData reads, section by section, each under a ';' heading
     * the loader skips.
     */
    private void saveData ()
    {

        try
        {
            // Auto-flush is on, so each println writes straight away; the file goes to dataFile,
            // the path last chosen in a dialog, or the loaded temp.dat in the working directory.
            PrintWriter out = new PrintWriter (new FileWriter (dataFile), true);

            // PrintWriter does not throw on writes, so only opening the file can reach the catch
            // below.
            out.println(";tracker information");
            for (int i = 0; i < trackerList.size (); i++)
            {
                Trackers tk = (Trackers) trackerList.get (i);
                // Each tracker line holds name, address, three position and three rotation values,
                // then the classmate in quotes when there is one, in the order the loader expects.
                out.print("TRACKER \"" + tk.getName() + "\" "
                    + tk.getIPAddress() + " ");
                double position[] = tk.getPosition();
                for (int j = 0; j < 3; j++)
                    out.print(new Double(position[j]).toString() + " ");
                position = tk.getRotation();
                for (int k = 0; k < 3; k++)
                    out.print(new Double(position[k]).toString() + " ");
                if (!tk.getClassmate().equals("")) {
                    out.print("\"" + tk.getClassmate() + "\"");
                }
                out.println("");
            }

            out.println(";nest information");
            for (int i = 0; i < nestList.size (); i++)
            {
                Nest nt = (Nest) nestList.get (i);
                // Any nest whose name starts with TMR_ is skipped, as loadData recreates these
                // from the trackers.
                if (!nt.getNestName().startsWith ("TMR_")) {
                    out.print("NEST \"" + nt.getNestName() + "\" ");
                    double[] position = nt.getPosition();
                    for (int j = 0; j < 3; j++)
                        out.print (new Double(position[j]).toString() + " ");
                    if (nt.getClassmateName() != "") {
                        out.print("\"" + nt.getClassmateName() + "\"");
                    }
                    out.println("");
                }
            }

            out.println(";target information");
            for (int i = 0; i < targetList.size (); i++)
            {
                Target tg = (Target) targetList.get (i);
                // Targets whose classmate starts with TMR_ come from trackers and are left out.
                // Both quoted values are always written, so an empty classmate appears as a pair
                // of quotes and reads back as the empty string.
                if (tg.getClassmate().equals("") ||
                    !tg.getClassmate().startsWith("TMR_")) {

                    out.print("TARGET \"" + tg.getTargetName()+ "\" "+
                        "\"" + tg.getClassmate()+ "\"" + " " );
                    // Any non-empty status is saved as YES, which loadData turns into Blocked.
                    if (tg.getTargetStatus().equals(""))
                        out.print("NO");
                    else
                        out.print("YES");
                    out.println("");
                }
            }

            out.println(";material temperature");
            // Material temperature comes from the field, not from simuData.
            out.print("MATERIAL_TEMP " + materialTemp.getTemperature() + " " +
            materialTemp.getStatus());
            out.println("");

            out.println(";noise");
            out.print("NOISE ");
            // The four noise values come from simuData, which is why callers copy the noise field
            // there before saving.
            double[] noiseValues = simuData.getNoise().getNoise();
            for (int i = 0; i < 4; i++)
                out.print (new Double(noiseValues[i]).toString() + " ");
            out.println("");

            out.println(";coordinate system");
            out.print ("COORDINATE_SYSTEM_TYPE " + simuData.getCoord());
            out.println("");
            out.close ();
        }
        catch (IOException e)
        {
            // The message of the failed open is shown; nothing is retried and dataFile stays set.
            JOptionPane.showMessageDialog (parent, e.getMessage (), "Error",
            JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Shows the first four noise values in the rows laid out by buildGeneralPanel: angular,
     * radial, transverse, temperature; the labels must exist first.
     */
    private void setLabel ()
    {

        ANLabel.setText (new Double(noise.getNoise()[0]).toString());
        RNLabel.setText (new Double(noise.getNoise()[1]).toString());
        TrNLabel.setText (new Double(noise.getNoise()[2]).toString());
        TeNLabel.setText (new Double(noise.getNoise()[3]).toString());
    }

    private void setRadioButton ()
    {
        // Values other than 0 and 1 leave both buttons as they are; loadData already limits the
        // value to these two.
        if (coordinate == 0)
        {
            cartesian.setSelected (true);
            spherical.setSelected (false);
        }
        else if (coordinate == 1)
        {
            cartesian.setSelected (false);
            spherical.setSelected (true);
        }

    }

    private JRadioButton addRadioButton (JPanel buttonPanel, ButtonGroup group,
        String buttonName, boolean selected)
    {
        // Registering this panel as listener sends clicks to the last two branches of
        // actionPerformed.
        JRadioButton button = new JRadioButton (buttonName, selected);
        button.addActionListener (this);
        group.add (button);
        buttonPanel.add (button);
        return button;
    }

    /**
     * Grid placement helper; it writes into the shared constraints object, so insets, fill and
     * weights set earlier carry over to each later call.
     */
    private void add (Component component, GridBagConstraints gbc,
        JPanel panel, int x, int y, int w, int h)
    {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        panel.add (component, gbc);
    }

    private void buildGeneralPanel ()
    {

        // file button
        save = new JButton ("Save");
        saveAs = new JButton ("Save As...");
        open = new JButton ("Open...");
        modify = new JButton ("Modify...");

        // button Listener
        save.addActionListener (this);
        saveAs.addActionListener (this);
        open.addActionListener (this);
        modify.addActionListener (this);

        // file status
        fileName = new JLabel ("None");
        fileStatus = new JLabel ("Unknown");

        // radio button for specifing coordinate transformation
        JPanel coordPanel = new JPanel ();

        ButtonGroup group = new ButtonGroup ();

        // Both start unselected; setRadioButton picks one after loadData sets the coordinate.
        cartesian = addRadioButton (coordPanel, group, "Cartesian", false);
        spherical = addRadioButton (coordPanel, group, "Spherical", false);

        Border etched = BorderFactory.createEtchedBorder ();
        Border coordTitled =
        BorderFactory.createTitledBorder (etched, "Coordinate System");
        coordPanel.setBorder (coordTitled);

        // This is Container.add with a BorderLayout position, not the grid helper.
        add (coordPanel, "South");

        // for setting noise parameter
        JPanel noisePanel = new JPanel ();
        GridBagLayout layout = new GridBagLayout ();
        GridBagConstraints gbc = new GridBagConstraints ();
        noisePanel.setLayout (layout);

        Border noiseTitled =
        BorderFactory.createTitledBorder (etched, "Noise Parameter");

        JLabel ANoiseLabel = new JLabel ("Max. Angular Noise");
        JLabel RNoiseLabel = new JLabel ("Max. Radial Noise");
        JLabel TrNoiseLabel = new JLabel ("Max. Transverse Noise");
        JLabel TeNoiseLabel = new JLabel ("Max. Temperature Noise");

        ANLabel = new JLabel ();
        RNLabel = new JLabel ();
        TrNLabel = new JLabel ();
        TeNLabel = new JLabel ();

        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 100.0;
        gbc.weighty = 100.0;
        gbc.insets.right = 45;
        gbc.insets.left = 30;
        gbc.insets.bottom = 3;

        add (ANoiseLabel, gbc, noisePanel, 0, 0, 1, 1);
        add (RNoiseLabel, gbc, noisePanel, 0, 1, 1, 1);
        add (TrNoiseLabel, gbc, noisePanel, 0, 2, 1, 1);
        add (TeNoiseLabel, gbc, noisePanel, 0, 3, 1, 1);
        add (ANLabel, gbc, noisePanel, 1, 0, 2, 1);
        add (RNLabel, gbc, noisePanel, 1, 1, 2, 1);
        add (TrNLabel, gbc, noisePanel, 1, 2, 2, 1);
        add (TeNLabel, gbc, noisePanel, 1, 3, 2, 1);
        setLabel ();

        // Because gbc is reused, these insets also apply to the first file row: its labels get
        // left 30, right 5, bottom 2, top 0, while the file buttons later get 40, 45, 5 and 5.
        gbc.insets.bottom = 2;
        gbc.insets.right = 5;
        add (modify, gbc, noisePanel, 3, 4, 1, 1);
        noisePanel.setBorder (noiseTitled);

        add (noisePanel, "Center");

        // file panel
        JPanel filePanel = new JPanel ();
        // The noise panel's GridBagLayout object is reused for this panel.
        filePanel.setLayout (layout);
        Border fileTitled =
        BorderFactory.createTitledBorder (etched, "File operation");

        // label
        JLabel CMFileLabel = new JLabel ("Current Model File");
        JButton[] fileButton = new JButton[3];

        add (CMFileLabel, gbc, filePanel, 0, 0, 1, 1);
        add (fileName, gbc, filePanel, 1, 0, 1, 1);
        add (fileStatus, gbc, filePanel, 2, 0, 1, 1);

        gbc.insets.left = 40;
        gbc.insets.right = 45;
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        add (save, gbc, filePanel, 0, 1, 1, 1);
        add (saveAs, gbc, filePanel, 1, 1, 1, 1);
        add (open, gbc, filePanel, 2, 1, 1, 1);

        filePanel.setBorder (fileTitled);

        add (filePanel, "North");
        // init the data in the general panel
        loadData ("temp.dat");
        fileName.setText ("temp.dat");
        fileStatus.setText ("Original");
        setRadioButton ();
        setLabel ();
        setModifiedFlag(true);
    }
}
