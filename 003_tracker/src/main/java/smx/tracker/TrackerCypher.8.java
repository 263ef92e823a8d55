package smx.tracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;

public class TrackerCypher implements TrackerInterface
  {
    private CypherFtp ftpClient = null;
    private LinkedList maintainApp = null;
    private String fileDirectory = "";
    private JarClassLoader jarClassLoader = null;
    private String subCompApp = "";

    private boolean initialLocalAppValueSet = false;
    private boolean loadingLocalApp = false;

    @Override
    public TrackerApp startApplication(String name,
                                       String param,
                                       Tracker tracker,
                                       JFrame mainWindow)
      throws TrackerException
      {
        logLine("Launch application: " + name);
        Class [] argsClass = new Class [3];
        Object [] argsObj = new Object [3];
        readyForCommand();
        AppRec rec =  findAppInfo(name);

        // The first start fixes which source, local or remote, the class loader serves.
        if (false == initialLocalAppValueSet)
          {
            loadingLocalApp = rec.readFromLocal;
            initialLocalAppValueSet = true;
          }

        // Switching source drops the cached jars and the old loader, so classes loaded from the
        // other source are not reused. This happens before the running check below.
        if (loadingLocalApp != rec.readFromLocal)
          {
            closeCachedJars();
            jarClassLoader = null;
            jarClassLoader = new JarClassLoader();
            loadingLocalApp = rec.readFromLocal;
          }

        if (rec.isSet())
          {
            throw new ApplicationFailedException(Tracker.res.getString("Application_Already_Running"));
          }

        try
          {
            jarClassLoader.setAppName(name);
            // The class must offer a public (String, Tracker, JFrame) constructor; without it the
            // start fails with Could_Not_Get_Constructor.
            Class classToLoad = jarClassLoader.loadClass(rec.fullQualifiedName);
            argsClass[0] = String.class;
            argsClass[1] = Tracker.class;
            argsClass[2] = JFrame.class;
            Constructor constructor = classToLoad.getConstructor(argsClass);
            argsObj[0] = param;
            argsObj[1] = tracker;
            argsObj[2] = mainWindow;
            TrackerApp newApp = (TrackerApp) constructor.newInstance(argsObj);
            int loop = 0;
            // The parameter is matched case-insensitively as a substring. QUICK_COMP is checked
            // first, so it wins over AAC or QBC. If none of them occur, subCompApp keeps whatever
            // value it already held.
            if ("CompIT".equalsIgnoreCase(name))
              {
                if (null != param)
                  {
                    if (-1 != param.toUpperCase(Locale.ENGLISH).indexOf("QUICK_COMP"))
                      {
        	            subCompApp = "QuickComp";
                      }
                    else if (-1 != param.toUpperCase(Locale.ENGLISH).indexOf("AAC") ||
                             -1 != param.toUpperCase(Locale.ENGLISH).indexOf("QBC"))
                      {
                        subCompApp = "AngularAccuracy";
                      }
                  }
              }
            // This finds the same first record that findAppInfo returned, because both take the
            // first name match.
            for (loop = 0; loop < maintainApp.size(); loop ++)
              {
                rec = (AppRec) maintainApp.get(loop);
                if (rec.appName.equals(name))
                  {
                    rec.set(newApp);
                    maintainApp.set(loop, rec);
                    if (0 < subCompApp.length())
                      {
                        setSubAppStateForCompIT(newApp);
                      }
                    break;
                  }
              }
            return newApp;
          }
        catch (FtpException fe)
          {
            PrintException.print(fe);
            logLine("Launch application FtpException: " + name);
            throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Invoke_Application"));
          }
        catch(ClassNotFoundException cnfe)
          {
            PrintException.print(cnfe);
            throw new ApplicationFailedException(cnfe.getMessage());
          }
        catch(IllegalAccessException iae)
          {
            PrintException.print(iae);
            throw new ApplicationFailedException(Tracker.res.getString("Illegal_Access"));
          }
        catch(InstantiationException ie)
          {
            PrintException.print(ie);
            throw new ApplicationFailedException(Tracker.res.getString("Instantiation_Failed"));
          }
        catch(NoSuchMethodException nsme)
          {
            PrintException.print(nsme);
            throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Get_Constructor"));
          }
        catch (InvocationTargetException ite)
          {
            PrintException.print(ite);
            throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Invoke_Application"));
          }
      }

    /**
     * Marks the first record named subCompApp as running the given application, or clears it when
     * given null.
     */
    private void setSubAppStateForCompIT(TrackerApp newApp)
      {
		AppRec rec;
		int loop = 0;

        // this loop is used to set the state of the sub applications of CompIT only
        for (loop = 0; loop < maintainApp.size(); loop ++)
          {
            rec = (AppRec) maintainApp.get(loop);
            if (rec.appName.equals(subCompApp))
              {
                if (null != newApp)
                  {
                    rec.set(newApp);
                    maintainApp.set(loop, rec);
                  }
                else
                  {
                    rec.clear();
                  }
                break;
              }
          }
      }

    
    
    private void setAppInfo()
      throws TrackerException
      {
        StringTokenizer tokens, tokens1;
        String appName = "",
               appVersion = "",
               appFileName = "",
               hardwareUnit = "",
               hardwareStatus = "";
        Object fileNames = null;
        int regNameIndex = 0;
        Object supportHardware = null;
        String line = "";
        String appData = "";
        
        maintainApp = new LinkedList();
        tokens = null;
        
        try
          {
            // capability.dat is fetched over FTP and must answer 150 to start the transfer; any
            // other reply is turned into a TrackerException before any record is built.
            int response = receiveFTPStart(ftpClient, "\\signatur\\capability.dat");
            
            if (150 != response)
              {
                throw exceptionFromResponse(ftpClient, response);
              }
          }
        catch (FtpException fe)
          {
            throw convertFtpExc(fe);
          }
        
        try
          {
            for (         ;
                            null != line;)
              {
                line = ftpClient.receiveLine();
                if (-1 == line.indexOf('['))
                  {
                    continue;
                  }
                // A section header is assumed to start with '[' at index 0; the text up to ']'
                // names the section, compared case-insensitively.
                appData = line.substring(1, line.indexOf(']'));
                if(appData.toUpperCase(Locale.ENGLISH).equals("APPS"))
                  {
                    appName = "";
                    appVersion = "";
                    appFileName = "";
                    fileNames = null;
                    regNameIndex = 0;
                    supportHardware = null;
                    for (line = ftpClient.receiveLine();
                           null != line && !line.equals("") && -1 == line.indexOf('[');
                           line = ftpClient.receiveLine())
                      {
                        // An APPS line reads "name, version, files". The files field holds
                        // space-separated quoted names, and each one is stripped of its quotes, so
                        // "a.jar" becomes a.jar.
                        tokens = new StringTokenizer(line, ",");
                        appName = tokens.nextToken().trim();
                        appVersion = tokens.nextToken().trim();
                        appFileName = tokens.nextToken().trim();
                        tokens1 = new StringTokenizer(appFileName, " ");
                        int num = tokens1.countTokens();
                        // Slot 0 holds the names from capability.dat and slot 1 the local names
                        // filled in by loadLocalApp; either slot may stay null.
                        fileNames = new Object [2];
                        String [] namesArray = new String[num];
                        for (int loop = 0; loop < num; loop ++)
                          {
                            String tmpFileName = tokens1.nextToken().trim();
                            regNameIndex = tmpFileName.indexOf('"', 1);
                            namesArray[loop] = tmpFileName.substring(1, regNameIndex);
                          }
                        ((Object [])fileNames)[0] = namesArray;
                        AppRec appRec1 = new AppRec(appName, appVersion, fileNames, false);
                        maintainApp.add(appRec1);
                        
                        // CompIT brings four sub-application records that share its version and
                        // file name array. availableApplications hides them, and starting CompIT
                        // marks one of them as running.
                        if ("CompIT".equalsIgnoreCase(appName))
                          {
                            AppRec subApp = null;
                            
                            subApp = new AppRec("Pointing", appVersion, fileNames, false);
                            maintainApp.add(subApp);
                            subApp = new AppRec("AngularAccuracy", appVersion, fileNames, false);
                            maintainApp.add(subApp);
                            subApp = new AppRec("QuickComp", appVersion, fileNames, false);
                            maintainApp.add(subApp);
                            subApp = new AppRec("ADM", appVersion, fileNames, false);
                            maintainApp.add(subApp);
                          }
                        
                        appName = "";
                        appVersion = "";
                        appFileName = "";
                        fileNames = null;
                        regNameIndex = 0;
                      }
                  }
                else if(appData.toUpperCase(Locale.ENGLISH).equals("OPTIONAL HARDWARE"))
                  {
                    hardwareUnit = "";
                    hardwareStatus = "";
                    supportHardware = null;
                    for (line = ftpClient.receiveLine();
                           null != line && !line.equals("") && -1 == line.indexOf('[');
                           line = ftpClient.receiveLine())
                      {
                        tokens = new StringTokenizer(line, " ");
                        hardwareUnit = tokens.nextToken().trim();
                        hardwareUnit.toUpperCase(Locale.ENGLISH);
                        tokens.nextToken();
                        hardwareStatus = tokens.nextToken().trim();
                        if(hardwareStatus.equals("0"))
                          {
                            boolean a = false;
                          }
                        else
                          {
                            boolean a;
                            if(hardwareStatus.equals("1"))
                              {
                                a = true;
                              }
                          }
                      }
                  }
                else
                  {
                   // skip sections that are not evaluated
                   for (line = ftpClient.receiveLine();
                          null != line && !line.equals("") && -1 == line.indexOf('[');
                        line = ftpClient.receiveLine())
                      ;
                   
                  }
              }
           }
        catch (FtpException fe)
          {
            PrintException.print(fe);
          }
        finally
          {
            try
              {
                ftpClient.receiveEnd();
              }
            catch (FtpException fe1)
              {
                // Ignore this error.
              }
          }
        loadLocalApp();
      }

    private void loadLocalApp()
      {
        StringTokenizer tokens, tokens1;
        String appName = "",
                appVersion = "",
                appFileName = "";
        Object fileNames = null;
        int regNameIndex = 0;
        String line = "";
        
        // Local jar names get this prefix, and Apps.txt is looked up beneath the directory that
        // holds tracker.jar.
        String appsPath = "/apps/Cypher/";
        
        fileDirectory = findClassPath();
        try
          {
            BufferedReader input = new BufferedReader(new FileReader(fileDirectory + appsPath + "Apps.txt"));
            while ((line = input.readLine()) != null)
              {
                boolean loadApplication = false;
                int num = 0;
                tokens = new StringTokenizer(line, ",");
                appName = tokens.nextToken().trim();
                appVersion = tokens.nextToken().trim();
                appFileName = tokens.nextToken().trim();
                // The fourth field is a "LoadFirst = true" style setting. Any other key, or any
                // value other than TRUE in any case, leaves loadApplication false.
                String tmpCmd = tokens.nextToken().trim(); // like "LoadFirst = true";
                tokens1 = new StringTokenizer(appFileName, " ");
                num = tokens1.countTokens();
                String [] namesArray = new String[num];
                for (int loop = 0; loop < num; loop ++)
                  {
                    String tmpFileName = tokens1.nextToken().trim();
                    regNameIndex = tmpFileName.indexOf('"', 1); // the '"'
                    namesArray[loop] = appsPath + tmpFileName.substring(1, regNameIndex);
                  }
                StringTokenizer cmdTokens = new StringTokenizer(tmpCmd, "=");
                String cmd = cmdTokens.nextToken().trim();
                loadApplication = (cmd.toUpperCase(Locale.ENGLISH).equals("LOADFIRST"))?
                          cmdTokens.nextToken().trim().toUpperCase(Locale.ENGLISH).equals("TRUE"):false;
                int loop = 0;
                // Only the first record with a matching name is updated. Its local jar names go
                // into slot 1, and its flag decides whether it loads from the local files.
                for (loop = 0; loop < maintainApp.size(); loop ++)
                  {
                    AppRec rec = (AppRec) maintainApp.get(loop);
                    if (appName.equals(rec.appName))
                      {
                        rec.readFromLocal = loadApplication;
                        rec.jarFileName[1] = namesArray;
                        break;
                      }
                  }
                // The loop ran to the end without a match, so the application exists only locally.
                // Its slot 0 stays null.
                if (loop == maintainApp.size()) // add new application from local file
                  {
                    fileNames = new Object[2];
                    ((Object [])fileNames)[1] = namesArray;
                    AppRec appRec1 = new AppRec(appName, appVersion, fileNames, loadApplication);
                    maintainApp.add(appRec1);
                  }
              }
            input.close();
          }
        catch (FileNotFoundException fnfe)
          {
          }
        catch (IOException ioe)
          {
          } 
      }

    /**
     * Splits the class path on ';' and '\' and returns the directory of the first entry ending in
     * tracker.jar, case-insensitively. The result uses '/' and has no trailing slash:
     * "C:\prog\tracker.jar" gives "C:/prog". Returns null when no entry matches.
     */
    private String findClassPath()
      {
        String prev = "";
        String tmp;
        StringTokenizer dirs = new StringTokenizer(System.getProperty("java.class.path"), ";");
        StringTokenizer entries;
        int numDirs = dirs.countTokens();
        for (int loop = 0; loop < numDirs; loop ++)
          {
            tmp = dirs.nextToken().trim();
            entries = new StringTokenizer(tmp, "\\");
            int numEntry = entries.countTokens();
            prev = "";
            for (int i = 0; i < numEntry; i ++)
              {
                tmp = entries.nextToken().trim();
                if (tmp.toUpperCase(Locale.ENGLISH).equals("TRACKER.JAR"))
                  {
                    return prev.substring(0, prev.length() - 1);
                  }
                prev += tmp + "/";
              }
          }
        return null;
      }

    /**
     * Refuses with InterfaceBusyException while any application is running, so no running
     * application loses its record.
     */
    private void clearAppInfo()
      throws TrackerException
      {
        if (maintainApp.size() == 0)
          {
            return;
          }
        for (int loop = 0; loop < maintainApp.size(); loop ++)
          {
            AppRec checkStatus = (AppRec) maintainApp.get(loop);
            if (checkStatus.isSet())
              {
                throw new InterfaceBusyException(Tracker.res.getString("Application_Running"));
              }
          }
        maintainApp.clear();
      }
    
    /**
     * Returns the first record with this name. If a later record with the same name loads locally,
     * the first record takes over that flag. Throws Unknown_Application_Name when nothing matches.
     */
    private AppRec findAppInfo(String appName)
      throws TrackerException
      {
        int loop = 0;
        int loop1 = 0;
        AppRec rec = null;
        AppRec rec1 = null;
        for (loop = 0; loop < maintainApp.size(); loop ++)
          {
            rec = (AppRec) maintainApp.get(loop);
            if (appName.equals(rec.appName))
              {
                for (loop1 = (loop + 1); loop1 < maintainApp.size(); loop1 ++)
                  {
                    rec1 = (AppRec) maintainApp.get(loop1);
                    if (appName.equals(rec1.appName))
                      {
                        if (rec1.readFromLocal)
                          {
                            rec.readFromLocal = rec1.readFromLocal;
                          }
                        return rec;
                      }
                  }
                return rec;
              }
          }
        
        throw new ApplicationFailedException(Tracker.res.getString("Unknown_Application_Name"));
      }

    @Override
    public void modifyApplication(String name,
                                  String parameter)
     throws TrackerException
      {
        synchronized (this)
          {
            AppRec rec = findAppInfo(name);
            // Changing a stopped application does nothing.
            if (rec.isSet())
              {
                rec.app.modifyParameters(parameter);
              }
          }
      }

    @Override
    public TrackerApp stopApplication(String name)
      throws TrackerException
      {
        return stopApplication(name, true);
      }
    
    private void localStopApplication(AppRec rec)
      {
        rec.app.stop();
        rec.clear(); 
        // Whichever application stops, the sub-application currently named by subCompApp is
        // cleared as well.
        setSubAppStateForCompIT(null);
      }

    /**
     * Returns null, not an empty array, when nothing is running. The first pass only counts the
     * running records to size the result.
     */
    @Override
    public String [] startedApplications()
      throws TrackerException
      {
        String[] result = null;
        if (maintainApp.size() == 0)
          {
            return null;
          }
        int loop = 0;
        int num = 0;
        for (loop = 0; loop < maintainApp.size(); loop ++)
          {
            AppRec rec = (AppRec) maintainApp.get(loop);
            if (rec.isSet())
              {
                num ++;
              }
          }
        if (num == 0)
          {
            return null;
          }
        result = new String [num];
        int i = 0;
        for (loop = 0; loop < maintainApp.size(); loop ++)
          {
            AppRec rec = (AppRec) maintainApp.get(loop);
            if (rec.isSet())
              {
                result[i] = rec.appName;
                i ++;
              }
          }
        return result;
      }

    /**
     * Unlike startedApplications, this returns an empty array when the list is empty.
     */
    @Override
    public synchronized String [] availableApplications()
     throws TrackerException
      {
        String[] result = null;
        ArrayList appsList = new ArrayList();
        for (int loop = 0; loop < maintainApp.size(); loop ++)
          {
            AppRec rec = (AppRec) maintainApp.get(loop);
            // the sub applications of CompIT are not listed
            if (rec.appName.equals("QuickComp") ||
                rec.appName.equals("AngularAccuracy") ||
                rec.appName.equals("Pointing") ||
                rec.appName.equals("ADM"))
              {
              }
            else
              {
                appsList.add(rec.appName);
              }
          }
        result = new String [appsList.size()];
        for (int loop = 0; loop < appsList.size(); loop ++)
          {
            result[loop] = (String) appsList.get(loop);
          }
        appsList = null;
          
        return result;
      }

    @Override
    public void writeFile(String pcFileName, String hhFileName)
      throws TrackerException
      {
        FileInputStream input = null;
        TrackerException rc = null;
        byte[] buffer = null;
        int count = 0;
        int attempt = 0;
        
        readyForCommand();
        
        // Up to three attempts, each reopening the local file. Failing to open it, a start reply
        // other than 150 and a send error all throw at once. Only a failed sendEnd leads to a
        // retry.
        for (attempt = 0; attempt < 3; attempt ++)
          {
        rc = null;
        try
          {
            input = new FileInputStream(pcFileName);
          }
        catch (FileNotFoundException fnfe)
          {
            throw new FileAccessException(fnfe.toString());
          }
        catch (SecurityException se)
          {
            throw new FileAccessException(se.toString());
          }
        
        try
          {
            logLine("in writeFile sendFTPStart : " + new Date().toString());
            int response = sendFTPStart(ftpClient, hhFileName);
            logLine("out writeFile sendFTPStart : " + response + ":" + new Date().toString());
            
            if (150 != response)
              {
                logLine("writeFile sendFTPStart exceptionFromResponse: "
                                      + response + ":" + new Date().toString());
                throw exceptionFromResponse(ftpClient, response);
              }
          }
        catch (FtpException fe)
          {
            throw convertFtpExc(fe);
          }
        
        try
          {
            logLine("in writeFile send : " + new Date().toString());
            count = input.available();
            int loop;
            // Sends full 1200-byte blocks and then the remainder, so 3000 bytes go out as 1200,
            // 1200 and 600.
            for (loop = count / 1200;
                 loop > 0;
                 loop --)
              {
                buffer = new byte[1200];
                input.read(buffer);
                ftpClient.sendBuffer(buffer);
              }
            loop = count % 1200;
            if (loop > 0)
              {
                buffer = new byte[loop];
                input.read(buffer);
                ftpClient.sendBuffer(buffer);
              }
            logLine("out writeFile send : " + new Date().toString());
          }
        catch (FtpException fe)
          {
            // The running transfer is aborted before the original error is rethrown; an error from
            // the abort itself is dropped.
            try
              {
                logLine("in writeFile sendAbort 1 : " + new Date().toString());
                ftpClient.sendAbort();
                logLine("out writeFile sendAbort 1: " + new Date().toString());
              }
            catch (FtpException e1)
              {
                // Ignore the abort error and throw the original error.
              }
            throw convertFtpExc(fe);
          }
        catch (IOException ioe)
          {
            try
              {
                logLine("in writeFile sendAbort 2: " + new Date().toString());
                ftpClient.sendAbort();
                logLine("out writeFile sendAbort 2: " + new Date().toString());
              }
            catch (FtpException e1)
              {
                // Ignore the abort error and throw the original error.
              }
            throw new FileAccessException(ioe.toString());
          }
        finally
          {
            try
              {
                input.close();
              }
            catch(IOException e)
              {
              }
          }
        
        try
          {
            logLine("in writeFile sendEnd : " + new Date().toString());
            int response = ftpClient.sendEnd();
            logLine("out writeFile sendEnd : " + response + ":" + new Date().toString());
            
            // Only a 226 reply confirms the transfer. Anything else is kept in rc and the attempt
            // is repeated.
            if (226 != response)
              {
                logLine("writeFile sendEnd exceptionFromResponse: " + response + ":" + new Date().toString());
                rc = exceptionFromResponse(ftpClient, response);
              }
          }
        catch (FtpException fe)
          {
            rc = convertFtpExc(fe);
          }
        if (null == rc) // Successful
          {
            break;
          }
          }
        
        // rc can only be set here after the third failed attempt, since success breaks out early.
        if ((attempt == 3) && (null != rc))
          {
            logLine("writeFile max tries throwex : " + new Date().toString());          
            throw rc;
          }
      }

     @Override
     public void readFile(String pcFileName, String key)
      throws TrackerException
      {
        FileOutputStream output = null;
        TrackerException rc = null;
        int count = 0;
        int attempt = 0;
        byte[] buffer = new byte[1200];
        
        readyForCommand();
        
        // Up to three attempts. Each one truncates the local file, so a failed attempt leaves no
        // partial data behind.
        for (attempt = 0; attempt < 3; attempt ++)
          {
        rc = null;
        try
          {
            output = new FileOutputStream(pcFileName, false);
          }
        catch (FileNotFoundException fnfe)
          {
            throw new FileAccessException(fnfe.toString());
          }
        catch (SecurityException se)
          {
            throw new FileAccessException(se.toString());
          }
        
        try
          {
            logLine("in readFile receiveFTPStart : " + new Date().toString());
            int response = receiveFTPStart(ftpClient, key);
            logLine("out readFile receiveFTPStart : " + response + ":" + new Date().toString());
            
            if (150 != response)
              {
                logLine(" readFile exceptionFromResponse : " + new Date().toString());
                throw exceptionFromResponse(ftpClient, response);
              }
            logLine("in readFile receiveBuffer : " + new Date().toString());
            do
              {
                // Reads until receiveBuffer returns zero or less. Only the returned count is
                // written, because the last block is usually short.
                count = ftpClient.receiveBuffer(buffer);
                if (0 < count)
                  {
                    output.write(buffer, 0, count);
                  }
              } while (0 < count);
            logLine("out readFile receiveBuffer : " + new Date().toString());
          }
        catch (FtpIOException fie)
          {
            rc = convertFtpExc(fie);
            // continue to clean up.
          }
        catch (FtpException fe)
          {
            rc = convertFtpExc(fe);
            // continue to clean up.
          }
        catch (IOException ioe)
          {
            rc = new FileAccessException(ioe.toString());
            // continue to clean up.
          }
        finally
          {
            try
              {
                output.close();
              }
            catch(IOException e)
              {
              }
            // receiveEnd is always called to close the transfer. A reply other than 226 replaces
            // any earlier error, while an exception from it is kept only when nothing failed
            // before.
            try
              {
                logLine("in readFile receiveEnd : " + new Date().toString());
                int response = ftpClient.receiveEnd();
                logLine("out readFile receiveEnd : " + response + ":" + new Date().toString());
                if (226 != response)
                  {
                    logLine("readFile exceptionFromResponse : " + new Date().toString());
                    rc = exceptionFromResponse(ftpClient, response);
                  }
              }
            catch (FtpException fe)
              {
                if (null == rc)
                  {
                    rc = convertFtpExc(fe);
                  }
              }
          }

        if (null == rc) // Successful
          {
            break;
          }
          }

        if ((attempt == 3) && (null != rc))
          {
            logLine("readFile max tries throw ex : " + new Date().toString());          
            throw rc;
          }
      }

  }
