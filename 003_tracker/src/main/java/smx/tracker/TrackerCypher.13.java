package smx.tracker;

import java.util.ArrayList;
import java.util.StringTokenizer;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;

public class TrackerCypher implements TrackerInterface
{
    private CypherFtp ftpClient = null;
    private DataTag[] pointMeasurementTags = new DataTag[6];

    
    boolean sixDofCapableTrk               = false;
    ProbeInfoParser parser                 = null;
    Probe changeProbe                      = null;
       
    /**
     * Tags come in value/status pairs: azimuth at 0-1, zenith at 2-3, distance at 4-5. A six-DOF
     * tracker adds target.type at 6 and the a, b, c pairs at 7-12, giving 13 tags instead of 6.
     */
    private void createMeasurePointTags()
    {
        pointMeasurementTags = new DataTag[6];
     
        // The array length must match the indices filled below. Any tag added here needs both
        // sizes and the index layout adjusted together.
        if (sixDofCapableTrk)
            pointMeasurementTags = new DataTag[13];        
        
        pointMeasurementTags[0] = new DataTagDouble("target.corrected.azimuth.value");
        pointMeasurementTags[1] = new DataTagUnsigned16("target.corrected.azimuth.status"); 
        pointMeasurementTags[2] = new DataTagDouble("target.corrected.zenith.value");
        pointMeasurementTags[3] = new DataTagUnsigned16("target.corrected.zenith.status"); 
        pointMeasurementTags[4] = new DataTagDouble("target.corrected.distance.value");
        pointMeasurementTags[5] = new DataTagUnsigned16("target.corrected.distance.status"); 
        
        if (sixDofCapableTrk)
        {
            pointMeasurementTags[6] = new DataTagUnsigned32("target.type");
            pointMeasurementTags[7] = new DataTagDouble("target.sixdof.a.value");
            pointMeasurementTags[8] = new DataTagUnsigned16("target.sixdof.a.status"); 
            pointMeasurementTags[9] = new DataTagDouble("target.sixdof.b.value");
            pointMeasurementTags[10] = new DataTagUnsigned16("target.sixdof.b.status");
            pointMeasurementTags[11] = new DataTagDouble("target.sixdof.c.value");
            pointMeasurementTags[12] = new DataTagUnsigned16("target.sixdof.c.status"); 
        }
    }

    @Override
    public Probe[] availableProbes() throws TrackerException
    {
        checkIfSixDofCapable();
        resetAllProbes();

        // Probes are read only after the reset check, so the list reflects any reset just made.
        Object probeInfo[][] = parser.getProbes(false); 
        
        int probeInfoLength      = probeInfo.length;
        Probe avlblProbes[]      = new Probe[probeInfoLength];

        for (int i = 0; i < probeInfoLength; i++){
            Object[] aProbeInfo = probeInfo[i];

            avlblProbes[i] = createProbe(aProbeInfo);
        }
        
        return avlblProbes;
    }
    @Override
    public void addProbe(Probe probe) throws TrackerException   
    {       
        checkIfSixDofCapable(); 
        checkIfProbeAdapterConnected();
        
        resetAllProbes();

        String adapterName = probe.getAdapterName();
        
        // Only the connected adapter is available, so this passes only when adapterName equals the
        // connected adapter's serial string.
        checkIfAdapterExists(adapterName);

        // Length is not taken from the caller. It is set to -1 on the object and passed as -1 to
        // the parser, so both agree.
        probe.setLength(-1);
        parser.addProbe(probe.getName(),adapterName,probe.getDiameter(),-1,factoryPrivilege());
    }
    @Override
    public void removeProbe(Probe probe) throws TrackerException
    {        
        checkIfSixDofCapable();
        
        resetAllProbes();
        
        String name        = probe.getName();
        String adapterName = probe.getAdapterName();
        
        parser.removeProbe(name,adapterName);
    }
    
    @Override
    public void modifyProbe(Probe nProbe) throws TrackerException
    {   
        checkIfSixDofCapable();
        
        resetAllProbes();
        
        String originalName = nProbe.getOriginalName();
        String name         = nProbe.getName();
        String adapterName  = nProbe.getAdapterName();
        String originalAdapterName  = nProbe.getOriginalAdapterName();
        double diameter     = nProbe.getDiameter();
        double length       = nProbe.getLength();
        boolean active      = nProbe.active();

        boolean probeUsed =
        parser.modifyProbe(name,originalName,adapterName,originalAdapterName,diameter,length);
        
        //If the active probe has been modified and the probe adapter is 
        //connected, then we need to regenerate a Probe Change Event. 
        if (active && probeAdapterConnected())
        {
            // Assigned before the event is raised, as in changeProbe.
            changeProbe = nProbe;
            generateProbeChangeEvent(1);
        }
        
        if (probeUsed)
        { 
            // The stored original name is updated only when the parser reports the probe as used.
            if (!name.equals(originalName))
                nProbe.setOriginalName(name);
            if (!adapterName.equals(originalAdapterName))
                nProbe.setOriginalName(originalAdapterName);
        }        
    }
    
    @Override
    public void changeProbe(Probe probe,boolean select) throws TrackerException
    {
        checkIfSixDofCapable();
        //This function causes a probe change event to be generated. 
        //This can only be done if the probe adapter is connected.
        checkIfProbeAdapterConnected();

        resetAllProbes();        
        String name        = probe.getName();
        String adapterName = probe.getAdapterName();
        
        // A probe can only be activated or deactivated on the adapter that is currently connected.
        // probeAdapter() returns that adapter's serial-number string.
        if (!probeAdapter().equals(adapterName))
            throw new TrackerException
            (Tracker.res.getString("Cannot_Change_Probe_State"));
        
        parser.changeActiveProbe(name,adapterName,select);
        
        probe.setActive(select);


        DataTag tags[] = 
        {
            new DataTagDouble("sixdof.calibration.tip_vector.x.value"),
            new DataTagDouble("sixdof.calibration.tip_vector.y.value"),
            new DataTagDouble("sixdof.calibration.tip_vector.z.value")
        };
        
        double[] calibValues = parser.getCalibrationValues(name,adapterName);
        
        // The tip vector is written either way. The calibration timestamp is written only when the
        // probe is being selected and is compensated.
        if (select && probe.compensated())
        {
            writeOneTimeData(tags,
                            new Object[]{new Double (calibValues[0]),
                                         new Double (calibValues[1]),
                                         new Double (calibValues[2])});

            DataTag tinfo[] =  
            {
               new DataTagUnsigned32("sixdof.calibration.tip_vector.timestamp.value"),
            };      

            // calibValues[3] is truncated toward zero to fit the unsigned 32-bit timestamp tag.
            // For example, 12345.9 is written as 12345.
            writeOneTimeData(tinfo,new Object[]{new Long((new Double(calibValues[3])).longValue())});
        }
        else
        {
           writeOneTimeData(tags,
                            new Object[]{new Double (calibValues[0]),
                                         new Double (calibValues[1]),
                                         new Double (calibValues[2])});
           
        }
        
        // Assigned before the event is raised. The field holds the last probe for which a change
        // event was raised.
        changeProbe = probe;
        generateProbeChangeEvent(1);        
    }
    
    @Override
    public Probe probe() throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();

        resetAllProbes();        

        // The flag is passed as false, and the active probe is looked up for the connected adapter
        // only.
        boolean orig = false;
        String adapter = probeAdapter();
        return createProbe(parser.getActiveProbe(orig,adapter));
    }
    
    /**
     * Always returns a one-element array holding the serial string of the connected adapter.
     */
    private String[] availableProbeAdapters() throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        //The probe adapter must be connected in order to call this function.
        
        DataTag tag[] = {new DataTagUnsigned32("sixdof.probe_adapter.serial_number.1.value")};
        Object[] serialNum = readOneTimeData(tag);
    
        String sernoStr = ((Long) serialNum[0]).toString();
        sernoStr = getProbeSerialNum(sernoStr);
        
        String[] adapters = {sernoStr};
        
        return adapters;
    }
    
    @Override
    public String probeAdapter() throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        //The probe adapter must be connected in order to call this function. 
        
        DataTag tag[] = {new DataTagUnsigned32("sixdof.probe_adapter.serial_number.1.value")};
        Object[] serialNum = readOneTimeData(tag);
       
        String sernoStr = ((Long) serialNum[0]).toString();
        sernoStr = getProbeSerialNum(sernoStr);

        return sernoStr;
    }

    @Override
    public boolean probeAdapterConnected() throws TrackerException
    {
        boolean adapterConnected = false;

        // A tracker without six-DOF support reports no adapter without reading any tag.
        if (sixDofCapableTrk)
        {
            DataTag tag1[] = {new DataTagUnsigned32("sixdof.probe_adapter.active")};

            Object   connected[] = readOneTimeData(tag1);
            
            long con = (Long)(connected[0]);
            
            // Only a value of exactly 1 counts as connected. Every other value means not
            // connected.
            if (con == 1)
               adapterConnected= true; 
        }
        
        return adapterConnected;
    }

    private void checkIfSixDofCapable() throws TrackerException
    {
        if (!sixDofCapableTrk)
            throw new TrackerException
            (Tracker.res.getString("Not_Six_Dof_Capable"));
    }
    
    private void checkIfAdapterExists(String adapterName) throws TrackerException
    {
        boolean adapterExists = false;
        //This function throws an exception if the adapter is not supported.

        String adapterList[] = availableProbeAdapters();
        for (int i = 0; i < adapterList.length; i++)
        {
            String adapter = adapterList[i];
            if (adapter.equals(adapterName))
            {
                adapterExists = true;
                break;
            }
        }

        if (!adapterExists)
        {
            throw new TrackerException
                 (Tracker.res.getString("Probe_Adapter_Not_Supported"));
        }
    }
    private void checkIfProbeAdapterConnected() throws TrackerException
    {
        if (!probeAdapterConnected())
            throw new TrackerException
             (Tracker.res.getString("Probe_Adapter_Not_Connected"));
    }


    private void resetAllProbes() throws TrackerException
    {
        if (checkIfNeedToResetProbes())
            parser.resetAllProbes();
    }

    private boolean checkIfNeedToResetProbes() throws TrackerException
    {
        //The probes need resetting when bit 0x20 is set in all four
        //tip vector status words.
        
        DataTag tag[] = {new DataTagUnsigned16("sixdof.calibration.tip_vector.x.status"),
                         new DataTagUnsigned16("sixdof.calibration.tip_vector.y.status"),
                         new DataTagUnsigned16("sixdof.calibration.tip_vector.z.status"),
                         new DataTagUnsigned16("sixdof.calibration.tip_vector.timestamp.status")
                        };
        
        Object[] results = readOneTimeData(tag);
        // The casts assume unsigned 16-bit tags are returned as Integer. Unsigned 32-bit tags are
        // read back as Long elsewhere in this class.
        int xStatus = ((Integer)results[0]).intValue();
        int yStatus = ((Integer)results[1]).intValue();
        int zStatus = ((Integer)results[2]).intValue();
        int timestampStatus = ((Integer)results[3]).intValue();
        // All four status words must have bit 0x20 set. For example, 0x20, 0x21, 0x60 and 0x20
        // give true, but 0x20, 0x20, 0x20 and 0x00 give false.
        if ((xStatus & 0x20) != 0  && 
                (yStatus & 0x20) != 0  && 
                (zStatus & 0x20) != 0  && 
                (timestampStatus & 0x20) != 0)
        {
            return true;
        }
        return false;
    }


    private Object[] getSmartProbeInfo() throws TrackerException
    {
        return null;
    }    
    private void addSmartProbe() throws TrackerException
    {
        parser.addSmartProbe("Smart Probe","F_Adapter",2.0,0.0,factoryPrivilege());
        
    }

    /**
     * The array must have exactly this layout: name, adapter, diameter, length, x, y, z,
     * temperature, calibration status, measurement type, calibration date, tip calibration status,
     * tip calibration quality. A wrong type in any slot throws ClassCastException.
     */
    private Probe createProbe(Object probe[])
    {
        String name        = (String)probe[0];
        String adapterName = (String)probe[1];
        double diameter    = ((Double)probe[2]).doubleValue();                    
        double length      = ((Double)probe[3]).doubleValue();
        double x           = ((Double)probe[4]).doubleValue();
        double y           = ((Double)probe[5]).doubleValue();
        double z           = ((Double)probe[6]).doubleValue();
        double temp        = ((Double)probe[7]).doubleValue();
        int calStatus      = ((Integer)probe[8]).intValue();
        int measurementType= ((Integer)probe[9]).intValue();
        double tipCalDate  = ((Double)probe[10]).doubleValue();
        int tipCalStatus   = ((Integer)probe[11]).intValue();
        int tipCalQuality  = ((Integer)probe[12]).intValue();
        
        return new Probe(name,adapterName,diameter,
                          length,x,y,z,temp,calStatus,
                          measurementType,tipCalDate,
                          tipCalStatus,tipCalQuality); 
    }
        
    @Override
    public ProbeCompensationData calcProbeCompensationParameters
    (double x[],double y[],double z[],double a[],double b[],double c[])
    throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        
        // Empty arrays are rejected before lengths are compared, so an all-empty call gets the
        // "length zero" message rather than the mismatch message.
        if (x.length == 0 || 
            y.length == 0 || 
            z.length == 0 ||
            a.length == 0 ||
            b.length == 0 ||
            c.length == 0)
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Length_Arrays_Zero"));
        }
        if (x.length != y.length || 
            x.length != z.length ||
            x.length != a.length ||
            x.length != b.length ||
            x.length != c.length)
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Incorrect_Length_Arrays"));
        }
        
        sendProbeCompensationData(x,y,z,a,b,c);

        Object tipCalculationStatus[] = readProbeCompensationResult();
        
        // Result layout: status, error code, then the six sigma values for x, y, z, a, b, c.
        int calculationStatus      = ((Integer)tipCalculationStatus[0]).intValue();
        int calculationError       = ((Integer)tipCalculationStatus[1]).intValue();
        double sigmaX              = ((Double) tipCalculationStatus[2]).doubleValue();
        double sigmaY              = ((Double) tipCalculationStatus[3]).doubleValue();
        double sigmaZ              = ((Double) tipCalculationStatus[4]).doubleValue();
        double sigmaA              = ((Double) tipCalculationStatus[5]).doubleValue();
        double sigmaB              = ((Double) tipCalculationStatus[6]).doubleValue();
        double sigmaC              = ((Double) tipCalculationStatus[7]).doubleValue();

        // Only error codes 1 and 2 are rejected. Any other code is passed through, with the
        // calculation status, in the returned data.
        if (calculationError == 1)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Insufficient_Data"));
        if (calculationError == 2)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Invalid_Data"));

        // The temperature is read after the calculation succeeds, so it reflects the adapter case
        // at return time.
        DataTag ftemp[] = 
        {
            new DataTagDouble("sixdof.probe_adapter.case_temperature.value")
        };
        Object[] temp = readOneTimeData(ftemp);
        
        double dTemp = ((Double)temp[0]).doubleValue();

        // The result is whole seconds, because the long division truncates before widening to
        // double. For example, 1234567 ms gives 1234.0.
        double dateStamp = System.currentTimeMillis()/1000;
            
        return new ProbeCompensationData(sigmaX,sigmaY,sigmaZ,sigmaA,sigmaB,sigmaC,dTemp,dateStamp,calculationStatus);        
    }

    private void sendISOProbeCalibrationData(double x[],double y[],double z[])
    throws TrackerException
    {               
        //Build the data to be written
        ArrayList strList = new ArrayList(x.length);        
        // Each sample becomes one line, "x,y,z". This is written to the same remote file name as
        // the six-value samples.
        for (int i = 0; i < x.length; i++)
            strList.add(x[i] + "," + y[i] + "," + z[i]);    

        writeFileContents(ftpClient, "\\data\\raw_tip_samples.dat", strList);
    }
    
    private void sendProbeCalibrationData(double x[],double y[],double z[],double a[],double b[],double c[])
    throws TrackerException
    {               
        //Build the data to be written
        ArrayList strList = new ArrayList(x.length);        
        // Each sample becomes one line, "x,y,z,a,b,c", in array order. The caller has already
        // checked that all arrays have the same length.
        for (int i = 0; i < x.length; i++)
            strList.add(x[i] + "," + y[i] + "," + z[i] + "," + a[i] + "," + b[i] + "," + c[i]);    

        writeFileContents(ftpClient, "\\data\\raw_tip_samples.dat", strList);
    }

    private Object[] readISOProbeCalibrationResult() throws TrackerException
    {
        Object tipCalculationStatus[] = null;
        String results = readFileContents(ftpClient, "\\data\\iso_calibration.dat");
        // A missing or empty result file is reported separately from a malformed one.
        if (results == null || results.length() ==0)
            throw new TrackerException
            (Tracker.res.getString("Failed_To_Obtain_Calibration_Results"));
        
        //Parse the comma-separated results
        try {
            if (results != null)
            {
                // Expected content is "status,error,sigma", for example "0,0,0.012". Tokens are
                // trimmed, so spaces around commas are accepted.
                StringTokenizer st = new StringTokenizer(results,",");
                int calculationStatus  = Integer.parseInt(st.nextToken().trim());            
                int calculationError   = Integer.parseInt(st.nextToken().trim());
                double sigmaOffDeg     = Double.parseDouble(st.nextToken().trim());
                tipCalculationStatus = new Object[] {new Integer(calculationStatus),            
                                                 new Integer(calculationError),
                                                 new Double(sigmaOffDeg)};
            }
        }
        catch (NumberFormatException nfe)
        {
            //Resulting string is formatted incorrectly.
            throw new TrackerException
                    (Tracker.res.getString("Failed_To_Obtain_Calibration_Results_Invalid_Format"));
        }
        
        return tipCalculationStatus;            
    }
    
    private Object[] readProbeCalibrationResult() throws TrackerException
    {
        Object tipCalculationStatus[] = null;
        String results = readFileContents(ftpClient, "\\data\\tip_calibration.dat");
        if (results == null || results.length() ==0)
            throw new TrackerException
            (Tracker.res.getString("Failed_To_Obtain_Calibration_Results"));
        
        //Parse the comma-separated results
        try {
            if (results != null)
            {
                // Expected content is "status,error,dx,dy,dz", for example "0,0,1.5,-0.2,3.0".
                // Tokens after the fifth are ignored.
                StringTokenizer st = new StringTokenizer(results,",");
                int calculationStatus  = Integer.parseInt(st.nextToken().trim());            
                int calculationError   = Integer.parseInt(st.nextToken().trim());
                double dx              = Double.parseDouble(st.nextToken().trim());
                double dy              = Double.parseDouble(st.nextToken().trim());
                double dz              = Double.parseDouble(st.nextToken().trim());
                tipCalculationStatus = new Object[] {new Integer(calculationStatus),            
                                                 new Integer(calculationError),
                                                 new Double(dx),
                                                 new Double(dy),
                                                 new Double(dz)};
            }
        }
        catch (NumberFormatException nfe)
        {
            //Resulting string is formatted incorrectly.
            throw new TrackerException
                    (Tracker.res.getString("Failed_To_Obtain_Calibration_Results_Invalid_Format"));
        }
        
        return tipCalculationStatus;            
    }
    
    @Override
    public ProbeCalibrationData calibrateProbeTip(double x[],double y[],double z[],double a[],double b[],double c[])
    throws TrackerException
    {   
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        
        if (x.length == 0 || 
            y.length == 0 || 
            z.length == 0 ||
            a.length == 0 ||
            b.length == 0 ||
            c.length == 0    )
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Length_Arrays_Zero"));
        }
        if (x.length != y.length || 
            x.length != z.length ||
            x.length != a.length ||
            x.length != b.length ||
            x.length != c.length)
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Incorrect_Length_Arrays"));
        }

        sendProbeCalibrationData(x,y,z,a,b,c);
        Object tipCalculationStatus[] = readProbeCalibrationResult();
        int calculationStatus      = ((Integer)tipCalculationStatus[0]).intValue();
        int calculationError       = ((Integer)tipCalculationStatus[1]).intValue();
        double dx                  = ((Double) tipCalculationStatus[2]).doubleValue();
        double dy                  = ((Double) tipCalculationStatus[3]).doubleValue();
        double dz                  = ((Double) tipCalculationStatus[4]).doubleValue();

        if (calculationError == 1)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Insufficient_Data"));
        if (calculationError == 2)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Invalid_Data"));

        DataTag ftemp[] = 
        {
            new DataTagDouble("sixdof.probe_adapter.case_temperature.value")
        };
        Object[] temp = readOneTimeData(ftemp);
        
        double dTemp = ((Double)temp[0]).doubleValue();

        double dateStamp = System.currentTimeMillis()/1000;
            
        return new ProbeCalibrationData(dx,dy,dz,dTemp,dateStamp,calculationStatus);        

    }
    
    @Override
    public ProbeCalibrationData calibrateISOProbeTip(double x[],double y[],double z[])
    throws TrackerException
    {                     
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        
        if (x.length == 0 || 
            y.length == 0 || 
            z.length == 0    )
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Length_Arrays_Zero"));
        }
        // Only x, y and z are supplied here. Orientation values are not sent for the ISO
        // calibration.
        if (x.length != y.length || 
            x.length != z.length)
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Incorrect_Length_Arrays"));
        }
                
        sendISOProbeCalibrationData(x,y,z);
        // The result array has three entries: status, error code and the single sigma value.
        Object tipCalculationStatus[] = readISOProbeCalibrationResult();
        
        int calculationStatus      = ((Integer)tipCalculationStatus[0]).intValue();
        int calculationError       = ((Integer)tipCalculationStatus[1]).intValue();
        double dx                  = ((Double) tipCalculationStatus[2]).doubleValue();

        if (calculationError == 1)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Insufficient_Data"));
        if (calculationError == 2)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Invalid_Data"));

        DataTag ftemp[] = 
        {
            new DataTagDouble("sixdof.probe_adapter.case_temperature.value")
        };
        Object[] temp = readOneTimeData(ftemp);
        
        double dTemp = ((Double)temp[0]).doubleValue();

        double dateStamp = System.currentTimeMillis()/1000;
        
        
        // The single ISO result goes in the first position. -1 fills the y and z positions.
        return new ProbeCalibrationData(dx,-1,-1,dTemp,dateStamp,calculationStatus);        

    }
    
    @Override
    public void updateProbeCompensationParameters
    (Probe probe, double sigmaX,double sigmaY,double sigmaZ)
    throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        
        DataTag ftemp[] = 
        {
            new DataTagDouble("sixdof.probe_adapter.case_temperature.value")
        };
        Object[] temp = readOneTimeData(ftemp);
        
        double dTemp = ((Double)temp[0]).doubleValue();

        // Temperature and timestamp are taken now, from the adapter and the clock, not from the
        // caller.
        double dateStamp = System.currentTimeMillis()/1000;

        // The parser is updated before the Probe object. If the parser throws, the object's values
        // stay unchanged.
        parser.updateProbeCalibration
        (probe.getName(),probe.getAdapterName(),sigmaX,sigmaY,sigmaZ,dTemp,dateStamp,true);

        probe.setX(sigmaX);
        probe.setY(sigmaY);
        probe.setZ(sigmaZ);
        probe.setTemp(dTemp);
        probe.setDateOfCalibration(dateStamp);
        probe.setCompensated(true);
    }

    @Override
    public void updateProbeCompensationParameters
    (Probe probe, ProbeCompensationData data)
    throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();

        // This overload stores the temperature and time carried in data, without reading the
        // adapter.
        parser.updateProbeCalibration
        (probe.getName(),probe.getAdapterName(),
                         data.x(),data.y(),data.z(),data.temperature(),
                         data.time(),true);

        probe.setX(data.x());
        probe.setY(data.y());
        probe.setZ(data.z());
        probe.setTemp(data.temperature());
        probe.setDateOfCalibration(data.time());
        probe.setCompensated(true);
    }

    private void sendProbeCompensationData_Old
    (double x[],double y[],double z[],double a[],double b[],double c[])
    throws TrackerException
    {                
        TrackerException useException = null;
        
        // Up to three attempts are made, but only failures while sending lines or closing the
        // transfer are retried. A failure to start the transfer (a status other than 150, or an
        // FtpException) is thrown at once with no retry.
        for (int retries = 0; retries < 3; ++retries)
        {
            int status = 0;
            useException = null;
            
            try {
                status = sendFTPStart(ftpClient, "\\data\\raw_tip_samples.dat");
                if (status != 150)
                    throw exceptionFromResponse(ftpClient, status);
            } catch (FtpException e) {
                throw convertFtpExc(e);
            }
            
            //Build the data to be written
            try {
                for (int i = 0; i < x.length; i++)
                    ftpClient.sendLine(x[i] + "," + y[i] + "," + z[i] + "," + a[i] + "," + b[i] + "," + c[i]);
            } catch (FtpException e) {
                useException = convertFtpExc(e);
            } finally {
                // sendEnd runs even when a line failed, so every attempt closes its transfer. The
                // first exception of the attempt is kept, and later ones from closing do not
                // replace it.
                try {
                    status = ftpClient.sendEnd(10000);
                    // 226 is the FTP reply for a completed transfer. Any other status counts as a
                    // failure only if nothing failed earlier in this attempt.
                    if (status != 226  &&  useException == null)
                        useException = exceptionFromResponse(ftpClient, status);
                } catch (FtpException e) {
                    if (useException == null)
                        useException = convertFtpExc(e);
                }
            }
            
            // useException is cleared at the top of each attempt, so after the loop it holds only
            // the last attempt's failure.
            if (useException != null)
                continue;
            
            return;
        }
        
        //All three attempts failed
        if (useException != null)
            throw useException;
    }
}
