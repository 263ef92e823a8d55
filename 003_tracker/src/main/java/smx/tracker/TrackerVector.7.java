package smx.tracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class TrackerVector implements TrackerInterface {

    private Ftp ftpClient = null;

    private LinkedList maintainApp = null;

    private String fileDirectory = "";

    private int accessLevel = 0;

    private int NUM_EXT_TEMP_SENSORS = 4;


    private String subCompApp = ""; 

    /**
     * Updates only the first record whose name equals subCompApp; a null app clears it instead.
     */
    private void setSubAppStateForCompIT( TrackerApp app ) {
        for( int i = 0; i < maintainApp.size(); i ++ ) {
            AppRec appRec = (AppRec)maintainApp.get(i);
            if( !appRec.appName.equals( subCompApp ))
                continue;

            if( null != app ) {
                appRec.set( app );
                maintainApp.set( i, appRec );
            }
            else {
                appRec.clear();
            }
            break;
        }
    }

    private void setAppInfo() throws TrackerException {
        maintainApp = new LinkedList();
        String tempLine = "", appName = "", version = "";

        try {
            int commandResult;
            commandResult = ftpClient.receiveStart
                    ("\\signatur\\capability.dat");
            // 150 is the FTP reply for a data connection about to open; any other reply aborts
            // before any record is read.
            if (150 != commandResult) {
                throw exceptionFromResponse(ftpClient, commandResult);
            }
        } catch (FtpException e) {
            throw convertFtpExc(e);
        }

        try {
            String section = "";
            do {
                // Ends the read once a section loop below has run out of lines; the do-while never
                // ends any other way.
                if( tempLine == null ) break;
                tempLine = ftpClient.receiveLine();
                if( tempLine.indexOf('[') == -1 ) continue;

                // The header text sits between the leading '[' and the first ']', so a line such
                // as "[Apps]" selects the APPS branch whatever its case.
                section = tempLine.substring(1,tempLine.indexOf(']'));
                if (section.toUpperCase(Locale.ENGLISH).equals("APPS")) {
                    StringTokenizer tempLine1;
                    StringTokenizer tempLine2;
                    String value1;
                    tempLine = ftpClient.receiveLine();

                    // A section ends at an empty line, at end of data, or at the next line
                    // containing '['.
                    while ( tempLine != null && !tempLine.equals("") ) {
                        if (tempLine.indexOf('[') != -1)
                            break;
                        else {
                            Object[] AppJarsStr = new Object[2]; 
                            tempLine1 =  new StringTokenizer(tempLine, ",");
                            appName =  tempLine1.nextToken();
                            appName = appName.trim();
                            
                            version = tempLine1.nextToken();
                            version = version.trim();

                            value1 = tempLine1.nextToken();
                            value1 = value1.trim();
                            tempLine2 = new StringTokenizer(value1, " ");
                            // Slot 0 holds the jar names from capability.dat; slot 1 is filled
                            // later by loadLocalApp from the local Apps.txt.
                            AppJarsStr[0] = new String[tempLine2.countTokens()];
                                
                            for (int k = 0; k < ((String[])AppJarsStr[0]).length; k++) {
                                value1 = tempLine2.nextToken();
                                value1 = value1.trim();
                                ((String[])AppJarsStr[0])[k] = value1.substring(1,value1.indexOf('"',1));
                            }

                            AppRec rec = new AppRec( appName, version, AppJarsStr, false);
                            maintainApp.add(rec);

                            // CompIT brings its sub-applications along, sharing its jars
                            if( "CompIT".equalsIgnoreCase(appName) ) {
                                rec = new AppRec( "Pointing", version, AppJarsStr, false);
                                maintainApp.add(rec);
                                rec = new AppRec( "AngularAccuracy", version, AppJarsStr, false);
                                maintainApp.add(rec);
                                rec = new AppRec( "QuickComp", version, AppJarsStr, false);
                                maintainApp.add(rec);
                                rec = new AppRec( "ADM", version, AppJarsStr, false);
                                maintainApp.add(rec);
                            }
            
                            tempLine = ftpClient.receiveLine();
                        }

                    }
                }
                else if (section.toUpperCase(Locale.ENGLISH).equals("OPTIONAL HARDWARE")){
                    tempLine = ftpClient.receiveLine();
                    String name;
                    StringTokenizer hardStr;
                    int j2;

                    while( tempLine != null && !tempLine.equals("")) {
                        if (tempLine.indexOf('[') != -1) break;
                        else {
                            hardStr = new StringTokenizer(tempLine, " ");
                            name = hardStr.nextToken();
                            name = name.trim().toUpperCase(Locale.ENGLISH);

                            String staticIP = hardStr.nextToken();
                            String compressedDataStore = hardStr.nextToken();
                            compressedDataStore = compressedDataStore.trim(); 
                            if(compressedDataStore.equals("0")){
                                j2=0;
                            } else if( compressedDataStore.equals("1")){
                                j2 =1;
                            }
                            tempLine = ftpClient.receiveLine();
                        }
                    }
                }
                else{
                    tempLine = ftpClient.receiveLine();
                    while (tempLine != null && !tempLine.equals("")) {
                        if (tempLine.indexOf('[') != -1) break; 

                        tempLine = ftpClient.receiveLine();
                    }
                }
            } while(true);

        } catch (FtpException e) {
            PrintException.print(e);
        } finally {
            try {
                // Always closes the transfer, even after a parse error; an error on closing is
                // ignored.
                ftpClient.receiveEnd();
            } catch (FtpException e) {
            }
        }

	// Runs after the remote list is built, because it matches local entries against those records
	// by name.
	loadLocalApp();
    }

    private void loadLocalApp() {
        BufferedReader fileReader;
        String tempLine = "", appName = "", version = "";
        String tempLine1 = "", tempLine2 = "";
        String value1 = "";
        Object[] AppJarsStr = null;
        int tt = 0;
        StringTokenizer AppInfoStr = null;
        StringTokenizer jarsStr = null;
        StringTokenizer jarStr  = null;
        int count = 0;
        String dsFileDir = "/apps/Vantage/";
        boolean readFromLocal = false;

        fileDirectory = this.findClassPath();
        try {
            // The directory comes from findClassPath; a missing or unreadable file is ignored and
            // leaves the list as read remotely.
            fileReader = new BufferedReader(new FileReader(fileDirectory+dsFileDir+"Apps.txt"));
            while ( (tempLine = fileReader.readLine()) != null) {
                AppJarsStr = new Object[2];
                // Each line holds name, version, a space-separated list of quoted jars and a
                // LOADFIRST=TRUE/FALSE flag, separated by commas.
                AppInfoStr =  new StringTokenizer(tempLine, ",");
                appName =  AppInfoStr.nextToken();
                appName = appName.trim();
                version = AppInfoStr.nextToken();
                version = version.trim();

                tempLine1 = AppInfoStr.nextToken();
                tempLine1 = tempLine1.trim();
                tempLine2 = AppInfoStr.nextToken();
                tempLine2 = tempLine2.trim();

                jarsStr = new StringTokenizer(tempLine1, " ");
                AppJarsStr[1] = new String[jarsStr.countTokens()];
                count = ((String[])AppJarsStr[1]).length;
                for (int j = 0; j < count; j++) {
                    value1 = jarsStr.nextToken();
                    value1 = value1.trim();
                    ((String[])AppJarsStr[1])[j] = dsFileDir + 
                        value1.substring(1,value1.indexOf('"',1));
                }
                
                jarStr = new StringTokenizer( tempLine2, "=");
                // Any key other than LOADFIRST, or any value other than TRUE, leaves readFromLocal
                // false.
                if("LOADFIRST".equals( jarStr.nextToken().trim().toUpperCase(Locale.ENGLISH))) {
                    if("TRUE".equals(jarStr.nextToken().trim().toUpperCase(Locale.ENGLISH)))
                        readFromLocal = true;
                    else
                        readFromLocal = false;
                }
                else
                    readFromLocal = false;
                    
                // Only the first record with a matching name is updated; if none matches, tt
                // equals the size and a new record is appended below.
                for( tt = 0; tt < maintainApp.size(); tt++ ) {
                    AppRec appRec = (AppRec)maintainApp.get(tt);
                    if( appName.equals( appRec.appName ) ) {
                        appRec.readFromLocal = readFromLocal;
                        appRec.jarFileName[1] = ((String[])AppJarsStr[1]);
                        break;
                    }
                }
                    
                if( tt == maintainApp.size() ) {
                    AppRec appRec = new AppRec( appName, version, AppJarsStr, readFromLocal );
                    maintainApp.add(appRec);
                }

            }
        
            fileReader.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    // Returns the directory holding tracker.jar (with '/' separators), or null if it is not on the class path
    private String findClassPath() {
	String classPath = "";
	String separator = "";
	String path = "";

	StringTokenizer tokenizedString1 = null;
	StringTokenizer tokenizedString2 = null;
	classPath = System.getProperty("java.class.path");
	// Class path entries are split on ';' and each entry on '\\', so only backslash-separated
	// entries can match tracker.jar.
	tokenizedString1 = new StringTokenizer(classPath, ";");
	for (int j=0, count1 = tokenizedString1.countTokens(); j<count1; j++) {
	    separator = tokenizedString1.nextToken().trim();

            tokenizedString2 = new StringTokenizer(separator, "\\");
            for (int m=0, count2 = tokenizedString2.countTokens(); m<count2; m++){
                separator = tokenizedString2.nextToken().trim();
                if (separator.toUpperCase(Locale.ENGLISH).equals("TRACKER.JAR")){
                    // Drops the trailing '/', e.g. "C:\\x\\tracker.jar" gives "C:/x".
                    path = path.substring(0, path.length()-1);
                    return(path);
                }
                else {
                    path += separator + "/";
                }
            }
            // Starts the directory afresh for the next class path entry.
            path = "";
	}
	
	return(null);
    }

    /**
     * Refuses to drop the list while any application is running.
     */
    private void clearAppInfo() throws TrackerException {
        if (maintainApp.size() == 0)
            return;

        for( int i = 0; i < maintainApp.size(); i ++ ) {
            if( ((AppRec)maintainApp.get(i)).isSet() )
                throw new InterfaceBusyException(Tracker.res.getString("Application_Running"));
        }

        maintainApp.clear();
    }

    /**
     * Returns the first record with this name and never returns null; an unknown name throws.
     */
    private AppRec findAppInfo(String appName) 
        throws TrackerException {
        AppRec retval = null;
        AppRec parent = null;
        for (int i = 0; i < maintainApp.size(); i++) {
            retval = (AppRec) maintainApp.get(i);
            if ( appName.equals(retval.appName)) {
                // A later record with the same name can only switch readFromLocal on for the first
                // one, never off.
                for( int j = i + 1; j < maintainApp.size(); j ++ ) {
                    parent = (AppRec) maintainApp.get(j);
                    if( appName.equals( parent.appName )) {
                        if( parent.readFromLocal )
                            retval.readFromLocal = parent.readFromLocal;
                        return retval;  
                    }
                }
                return retval;
            }
        }
        throw new ApplicationFailedException(Tracker.res.getString("Unknown_Application_Name"));
    }

    /**
     * Parameters reach only a running application; for a stopped one the call does nothing.
     */
    public void modifyApplication(String appName, String params) throws TrackerException {
        synchronized (this) {
            AppRec appRec = findAppInfo(appName);
            if( appRec.isSet() )
                appRec.app.modifyParameters(params);
        }
    }

    public TrackerApp stopApplication(String appName)
        throws TrackerException {
	return stopApplication( appName, true );
    }

    private void localStopApplication(AppRec appRec) {
        appRec.app.stop();
        appRec.clear();
        // Also clears the CompIT sub-application record named by subCompApp.
        setSubAppStateForCompIT(null);        
    }


    /**
     * Returns null rather than an empty array when nothing is running; the first pass only sizes
     * the result.
     */
    public String[] startedApplications() throws TrackerException {
        if ( maintainApp.size() == 0 ) return null;

        int count = 0;
        String[] names = null;

        for( int i = 0; i < maintainApp.size(); i ++ )
            if( ((AppRec)maintainApp.get(i)).isSet() )
                count++;

        if( count == 0 ) return null;
        names = new String[count];
        count = 0;
        for( int i = 0; i < maintainApp.size(); i ++ ) {
            AppRec appRec = (AppRec)maintainApp.get(i);
            if( appRec.isSet() ) {
                names[count] = appRec.appName;
                count ++;
            }
        }

        return names;
    }

    public synchronized String[] availableApplications() 
        throws TrackerException {
        String appName;
        ArrayList appArray = new ArrayList();

        for( int i = 0; i < maintainApp.size(); i ++ ) {
            appName = ((AppRec)maintainApp.get(i)).appName; 
            // Hides the four records that are added alongside CompIT.
            if( !( appName.equals( "QuickComp") 
                   || appName.equals( "AngularAccuracy") 
                   || appName.equals( "Pointing")
                   || appName.equals( "ADM")) )
                appArray.add( appName );
        }

        String[] appStr = new String[appArray.size()];
        for(int i = 0; i < appArray.size(); i++) {
            appStr[i] = (String)appArray.get(i);
        }

        appArray = null;
        return (appStr);
    }

    public void writeFile(String localFile, String remoteFile) throws TrackerException {
        int commandResult;
        FileInputStream in;

        this.readyForCommand();

        // The local file is opened before the transfer starts, so a missing file never starts a
        // remote write.
        try {
            in = new FileInputStream(localFile);
        } 
        catch (FileNotFoundException e) {
            throw new FileAccessException(e.toString());
        } 
        catch (SecurityException e) {
            throw new FileAccessException(e.toString());
        }
        
        try {
            commandResult = ftpClient.sendStart(remoteFile);
            if (150 != commandResult) {
                throw exceptionFromResponse(ftpClient, commandResult);
            }
        } 
        catch (FtpException e) {
            throw convertFtpExc(e);
        }
        
        try {
            final int buflen = 1200;
            byte[] buffer;
            // The length is taken once up front and sent in 1200-byte chunks plus a remainder,
            // e.g. 3000 bytes go as 1200, 1200 and 600.
            int filelen = in.available();
            int num_loops = filelen / buflen;
            if(num_loops > 0) {
                buffer = new byte[buflen];
                for(int i = 0; i < num_loops; i++) {
                    in.read(buffer);
                    ftpClient.sendBuffer(buffer);
                }
            }
            int rest = filelen % buflen;
            if(rest > 0) {
                buffer = new byte[rest];
                in.read(buffer);
                ftpClient.sendBuffer(buffer);
            }
        }
        catch (FtpException e) {
            // A failed chunk aborts the remote transfer before the error is thrown.
            try {
                ftpClient.sendAbort();
            } catch (FtpException dummy) {}
            throw convertFtpExc(e);
        }
        catch (IOException e) {
            try {
                ftpClient.sendAbort();
            } catch (FtpException dummy) {}
            throw new FileAccessException(e.toString());
        } 
        finally {
            try {
                in.close();
            } 
            catch (IOException dummy) {
            }
        }
        
        try {
            commandResult = ftpClient.sendEnd();
            // 226 is the FTP reply for a completed transfer.
            if (226 != commandResult) {
                throw exceptionFromResponse(ftpClient, commandResult);
            }
        } 
        catch (FtpException e) {
            throw convertFtpExc(e);
        }
    }

    public void readFile(String localFile, String remoteFile)
    throws TrackerException {
        int commandResult;
        TrackerException te = null;

        this.readyForCommand();

        final int buflen = 1200;
        byte[] buffer = new byte[buflen];
        int nbuf;

        FileOutputStream out;
        try {
            // Opens with append false, so an existing local file is truncated before the remote
            // read starts.
            out = new FileOutputStream(localFile, false);
        } catch (FileNotFoundException e) {
            throw new FileAccessException(e.toString());
        } catch (SecurityException e) {
            throw new FileAccessException(e.toString());
        }

        try {
            try {
                commandResult = ftpClient.receiveStart(remoteFile);
                if (150 != commandResult) {
                    throw exceptionFromResponse(ftpClient, commandResult);
                }

                do {
                    nbuf = ftpClient.receiveBuffer(buffer);
                    if(nbuf > 0)
                        out.write(buffer, 0, nbuf);
                } while (nbuf > 0);
            } catch (FtpException e1) {
                te = convertFtpExc(e1);
            } catch (IOException e2) {
                te = new FileAccessException(e2.toString());
            }
        } finally {
            // Both the local file and the remote transfer are closed whether the copy succeeded or
            // not.
            try {
                out.close();
            } catch (IOException E) {
            }

            try {
                commandResult = ftpClient.receiveEnd();
                if (226 != commandResult) {
                    te = exceptionFromResponse(ftpClient, commandResult);
                }
            } catch (FtpException e) {
                // An error from the copy is kept in preference to one thrown while closing the
                // transfer.
                if (te == null)
                    te = convertFtpExc(e);
            }
        }

        if (te != null) {
            throw te;
        }
    }

    public void changeAlarmCfg(int sensor, AlarmType alarm)
    throws TrackerException {
        DataTag[] tempTagsSetGet = new DataTag[3];
        Object[] tempValuesSetGet = new Object[3];
        // Sensors are numbered from 1 to NUM_EXT_TEMP_SENSORS.
        if (sensor < 1 || sensor > NUM_EXT_TEMP_SENSORS) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Number"));
        }
        String tag = "alarm." + sensor;
        tempTagsSetGet[0] = new DataTagUnsigned32(tag + ".type");
        tempTagsSetGet[1] = new DataTagDouble(tag + ".setpoint");
        tempTagsSetGet[2] = new DataTagDouble(tag + ".deviation");
        // All three tags are written in one call so type, setpoint and deviation change together.
        fillAlarmData(alarm, tempValuesSetGet);
        this.writeOneTimeData(tempTagsSetGet, tempValuesSetGet);
    }

    /**
     * Type codes are 0 none, 1 deviation, 2 high, 3 low and must match getAlarmType; alarms
     * without a deviation still write 5.0 to fill the slot.
     */
    private void fillAlarmData(AlarmType alarm, Object[] data)
    throws TrackerException {
        if (alarm instanceof DeviationAlarm) {
            data[0] = new Long(1);
            data[1] = new Double(((DeviationAlarm)alarm).getSetPoint());
            data[2] = new Double(((DeviationAlarm)alarm).getDeviation());
	} 
        else if (alarm instanceof NullAlarm) {
            data[0] = new Long(0);
            // A cleared alarm writes setpoint 20 and deviation 5.0 so all three tags still get
            // values.
            data[1] = new Double(20);
            data[2] = new Double(5.0);
        } 
        else if (alarm instanceof HighAlarm) {
            data[0] = new Long(2);
            data[1] = new Double(((HighAlarm)alarm).getSetPoint());
            data[2] = new Double(5.0);
        } 
        else if (alarm instanceof LowAlarm) {
            data[0] = new Long(3);
            data[1] = new Double(((LowAlarm)alarm).getSetPoint());
            data[2] = new Double(5.0);
        } 
        else {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Type"));
        }
    }

    public AlarmType alarmCfg(int sensor)
    throws TrackerException {
        DataTag[] tempTagsSetGet = new DataTag[3];
        Object[] tempValuesSetGet = null;
        String tag = "";
        if (sensor < 1 || sensor > NUM_EXT_TEMP_SENSORS) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Number"));
        }
        tag = "alarm." + sensor;
        tempTagsSetGet[0] = new DataTagUnsigned32(tag + ".type");
        tempTagsSetGet[1] = new DataTagDouble(tag + ".setpoint");
        tempTagsSetGet[2] = new DataTagDouble(tag + ".deviation");
        tempValuesSetGet = this.readOneTimeData(tempTagsSetGet);
        return getAlarmType(sensor, tempValuesSetGet);
    }

    private AlarmType getAlarmType(int sensor, Object[] data) 
        throws TrackerException {

        // The type tag is unsigned 32-bit and comes back as a Long; any code other than 0 to 3
        // reads as no alarm.
        long type = ((Long)data[0]).longValue() ;
	if (type == 0) {
            return new NullAlarm();
	} 
	else if (type == 2) {
            return new HighAlarm(((Double)data[1]).doubleValue());
	} 
	else if (type == 3) {
            return new LowAlarm(((Double)data[1]).doubleValue());
	} 
	else if (type == 1) {
            return new DeviationAlarm(((Double)data[1]).doubleValue(), ((Double)data[2]).doubleValue());
	}
        else { 
            return new NullAlarm();
	}
    }

    public ExtTempType externalTempType(int sensor)
    throws TrackerException {
        DataTag[] tempTagsSetGet = new DataTag[1];
        if (sensor < 1 || sensor > NUM_EXT_TEMP_SENSORS) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));
        }
        String tag = "weather.device.temperature.ext" + sensor + ".type";
        tempTagsSetGet[0] = new DataTagUnsigned32(tag);
        Object[] tempValuesSetGet = this.readOneTimeData(tempTagsSetGet);
        // 1 means an air sensor, 2 a material sensor; any other value means none.
        if (((Long)tempValuesSetGet[0]).longValue() == 1) {
            return new AirExtTemp();
        } 
        else if (((Long)tempValuesSetGet[0]).longValue() == 2) {
            return new MaterialExtTemp();
        } 
        else {
            return new NullExtTemp();
        }
    }

    public void changeExternalTempType(int sensor, ExtTempType type)
    throws TrackerException {
        throw new UnsupportedFeatureException(Tracker.res.getString("Cannot_Change_External_Temp_Type"));
    }

    public boolean externalTempTypeChangeable()
    throws TrackerException {
        return false;
    }

    public int numExternalTempSensors()
    throws TrackerException {
        return NUM_EXT_TEMP_SENSORS;
    }

    public double measureExternalTempSensor(int sensor)
    throws TrackerException {
        DataTag[] tempTagsSetGet = new DataTag[2];
        if (sensor < 1 || sensor > NUM_EXT_TEMP_SENSORS) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));
        }
        tempTagsSetGet[0] = new DataTagDouble("weather.device.temperature.ext" + sensor + ".reading.value");
        tempTagsSetGet[1] = new DataTagUnsigned16("weather.device.temperature.ext" + sensor + ".reading.status");
        Object[] tempValuesSetGet = this.readOneTimeData(tempTagsSetGet);
        // Bit 0 of the status marks a sensor error and bit 1 an inaccurate reading; an error is
        // reported before inaccuracy.
        int status = (Integer)tempValuesSetGet[1];
        if ((status & 1) != 0) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Sensor_Error"));
        }
        if ((status & 2) != 0) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Sensor_Inaccurate"));
        }
        return ((Double)tempValuesSetGet[0]).doubleValue();
    }

    public boolean standardPrivilege()
    throws TrackerException {
        if (!this.isConnected()) {
            throw new NotConnectedException();
        }
        // Levels nest: 0 standard, 1 admin, 2 factory, so each higher level also grants the lower
        // ones.
        return accessLevel >= 0;
    }

    public boolean adminPrivilege()
    throws TrackerException {
        if (!this.isConnected()) {
            throw new NotConnectedException();
        }
        return accessLevel >= 1;
    }

    public boolean factoryPrivilege()
    throws TrackerException {
        if (!this.isConnected()) {
            throw new NotConnectedException();
        }
        return accessLevel >= 2;
    }

}
