package com.mellalin.ldmsagent.remotecontrol.processors;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.mellalin.ldmsagent.remotecontrol.IRemoteControlConnection;
import com.mellalin.ldmsagent.remotecontrol.RemoteControlService;
import com.mellalin.ldmsagent.remotecontrol.commands.Command;
import com.mellalin.ldmsagent.utils.Logger;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class RemoteControlProcessor
{
    static Logger logger = Logger.getLogger(RemoteControlProcessor.class);
    /**
     * Package-private and set by setConnection. Processors send through it without a null check,
     * so it must be set before process.
     */
    IRemoteControlConnection m_connection;
    /**
     * Static and shared: every GetInstance or setRemoteControlService call overwrites it with the
     * application context.
     */
    protected static Context m_context;

    /**
     * Returns the APK path of the package named com.mellalin.ldmsagent, or null if that package is
     * not installed.
     */
    private static String getPackageFileName(Context context)
    {
        String sourceDir = null;
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfos) {
            if(packageInfo.packageName.compareTo("com.mellalin.ldmsagent") == 0)
                sourceDir = packageInfo.applicationInfo.publicSourceDir;
        }
        return sourceDir;
    }

    protected RemoteControlProcessor()
    {
        super();
    }

    /**
     * Filled on the first GetInstance and never rescanned, so a failed scan leaves an empty set
     * and no command is handled afterwards.
     */
    private static Set<Class<? extends RemoteControlProcessor>> m_processors = null;

    /**
     * Collects every class under the processors package except the base, with an unchecked cast.
     * Nested classes match too and fail later at the DoesHandle lookup. Class.forName runs their
     * static initializers.
     */
    private static Set<Class<? extends RemoteControlProcessor>> getSubClasses(Context context)
    {
        Set<Class<? extends RemoteControlProcessor>> classes =
                new HashSet<Class<? extends RemoteControlProcessor>>();

        DexFile dexFile = null;
        try {
            String fileName = getPackageFileName(context);
            if(fileName == null || fileName.length() <= 0)
                return classes;

            dexFile = new DexFile(new File(fileName));
            Enumeration<String> apkClassNames = dexFile.entries();

            if(!apkClassNames.hasMoreElements())
                logger.debug("--> Enumeration has no elements");

            final String classPrefix = "com.mellalin.ldmsagent.remotecontrol.processors.";
            final String className = "RemoteControlProcessor";
            final int classPrefixSize = classPrefix.length();
            while (apkClassNames.hasMoreElements()) {
                String key = apkClassNames.nextElement();
                if(key.length() > classPrefixSize && key.substring(0, classPrefixSize).equals(classPrefix) &&
                        !key.equals(classPrefix + className)){
                    logger.debug("--> Enumeration: "+key);
                    // One ClassNotFoundException ends the scan, keeping only the classes found so
                    // far.
                    classes.add((Class<? extends RemoteControlProcessor>) Class.forName(key));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            logger.error(e);
        } finally {
            try {
                if(dexFile != null)
                    dexFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return classes;
    }

    public static RemoteControlProcessor GetInstance(Context currentContext, int cmd)
    {
        if(currentContext == null)
            return null;
        // use byte only
        byte command = (byte)cmd;
        m_context = currentContext.getApplicationContext();
        if (m_processors == null)
            m_processors = getSubClasses(currentContext);
        if(m_processors != null)
        {
            RemoteControlProcessor processor = null;
            boolean commandHandled = false;
            // HashSet order is unspecified, so if two classes accept the same byte, either may
            // win.
            for(Iterator<Class<? extends RemoteControlProcessor>> iterator = m_processors.iterator(); !commandHandled && iterator.hasNext(); )
            {
                Class<? extends RemoteControlProcessor> aClass = iterator.next();
                if(aClass == null)
                    break;
                try {
                    // invoke(null, ...) needs a static method, and the byte is boxed to Byte.
                    Object result = aClass.getMethod("DoesHandle", byte.class).invoke(null, command);
                    if ((Boolean)result) {
                        // stop searching once a handler is found, even if it cannot be created
                        commandHandled = true;
                        processor = aClass
                                .newInstance();
                        logger.debug(String.format("Command [%x] is being handled by %s", command, aClass.getSimpleName()));
                    }
                }catch (SecurityException ex)
                {
                    logger.debug(ex.getMessage());
                }catch(NoSuchMethodException ex)
                {
                    logger.debug(ex.getMessage());
                }catch(IllegalArgumentException ex)
                {
                    logger.debug(ex.getMessage());
                }catch (IllegalAccessException ex)
                {
                    logger.debug(ex.getMessage());
                }catch(InvocationTargetException ex)
                {
                    logger.debug(ex.getMessage());
                }catch (InstantiationException ex)
                {
                    logger.debug(ex.getMessage());
                }catch (Exception e) {
                    logger.debug(e.getMessage());
                }
            }
            // Null when nothing matches or the handler could not be created. Callers still have to
            // set the connection.
            return processor;
        }
        return null;
    }

    public abstract void process(Command cmd);
    public void setConnection(IRemoteControlConnection connection)
    {
        m_connection = connection;
    }

    public void setRemoteControlService(RemoteControlService service)
    {
        m_context = service.getApplicationContext();
    }

    /**
     * Asks the subclass's static DoesHandle(byte), as GetInstance does.
     */
    public boolean doesHandle(byte cmd)
    {
        try {
            return (Boolean) getClass().getMethod("DoesHandle", byte.class).invoke(null, cmd);
        } catch (Exception e) {
            logger.debug(e.getMessage());
            return false;
        }
    }
}
