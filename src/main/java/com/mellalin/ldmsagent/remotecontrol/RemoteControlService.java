/*
 * Runs a remote-control session as an Android service. onCreate gathers the Wi-Fi IP, a device
 * identifier and a license string, and builds the processor set from classes in the app's own dex
 * file. Each onStartCommand opens a client connection to the statically set server, wires every
 * processor to this service and that connection, and starts a CommandEngine that routes each
 * incoming command through getProcessor. Screen captures go back as a DeviceGraphic header
 * followed by a ScreenBuffer holding the compressed image, in one little-endian buffer.
 */
package com.mellalin.ldmsagent.remotecontrol;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.remotecontrol.commands.Command;
import com.mellalin.ldmsagent.remotecontrol.commands.DeviceGraphic;
import com.mellalin.ldmsagent.remotecontrol.commands.ScreenBuffer;
import com.mellalin.ldmsagent.remotecontrol.processors.RemoteControlProcessor;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

import dalvik.system.DexFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemoteControlService extends Service {
	private CommandEngine m_commandEngine = null;
	
	private IRemoteControlConnection m_clientConnection = null;
	/**
	 * Static so RemoteControlActivity can set them before calling startService; onStartCommand
	 * reads them on every start.
	 */
	private static String m_serverAddress;
	private static int m_serverPort;
	private Set<RemoteControlProcessor> m_processors = null;
	
	private static Logger logger = Logger.getLogger(RemoteControlService.class); 

	/**
	 * While 0, makeDeviceGraphic reports the whole bitmap as the updated area; nothing in this
	 * class changes it.
	 */
	private int screenSync = 0;
	
	// the UUID associated with the device.
	private String uuid;
	private String license;
	private String ip;
	
	// Binder given to clients
    private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		ip = Utils.getWifiIpAddress(LDMSAgent.appContext);
		// A stored serial number is preferred; without one the identifier falls back to the
		// manufacturer and model, so devices of the same model share it.
		uuid = PropertyStore.getItem("SerialNumber");
		if (uuid == null)
			uuid = String.format("device.%s.%s", Build.MANUFACTURER, Build.MODEL);
		// license is unset at this point, so it is always built from the build manufacturer and
		// model.
		if (license == null)
			license = String.format("wavelink.license.%s.%s", Build.MANUFACTURER, Build.MODEL);
		m_processors = loadProcessors(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    /**
     * Returns null for any binder that is not this service's LocalBinder, such as one from another
     * process.
     */
    public static RemoteControlService getApi(IBinder service) {
		if (service instanceof LocalBinder) {
			return ((LocalBinder)service).getService();
		}
		return null;
	}
    
    public class LocalBinder extends Binder {
    	RemoteControlService getService() {
            // Return this instance of RemoteControlService so clients can call public methods
            return RemoteControlService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start replaces the engine and the connection, stopping and closing the old ones first.
		if (m_commandEngine != null) {
			m_commandEngine.stop();
		}
		// Closing the old connection makes the old engine's blocked waitForCommand return null,
		// which ends that loop; stop() alone would leave it waiting.
		if (m_clientConnection != null) {
			m_clientConnection.close();
			m_clientConnection = null;
		}
		
		// configure tcp connection (talk to server)
		try {
	      // Only this lookup's UnknownHostException reaches the catch below; connect I/O failures
	      // inside the client connection are logged there and leave it closed.
	      InetAddress serverAddr = InetAddress.getByName(m_serverAddress);
		  m_clientConnection = new RemoteControlClientConnection(serverAddr, m_serverPort, uuid, ip);

		  // Processors get the new connection before the engine starts, so the first command is
		  // handled over the current link.
		  initializeProcessors();
		  
		  m_commandEngine = new CommandEngine(this, m_clientConnection);
	      m_commandEngine.start();
		} catch (UnknownHostException uhe) {
	    	logger.error("Cannot connect to remote control server", uhe);
		}
        // START_STICKY asks Android to recreate the service if its process is killed and call
        // onStartCommand again.
        return(START_STICKY);
    }

    
	@Override
	public void onDestroy() {
        if (m_commandEngine != null)
        	m_commandEngine.stop();
        if (m_clientConnection != null)
        	m_clientConnection.close();
        // Clears the activity's static session flag so hasActiveSession reports false.
        RemoteControlActivity.serviceStopped();
	}


	public String getDeviceGuid() {
		return uuid;
	}
	
	public String getDeviceLicense(){
		return license;
	}

	public String getDeviceIP() {
		return ip;
	}
	
	public static void setServerAddress(String server) {
		m_serverAddress = server;
	}
	
	public static void setServerPort(int port) {
		m_serverPort = port;
	}
	
	private void initializeProcessors() {
		for (RemoteControlProcessor proc : m_processors) {
			proc.setRemoteControlService(this);
			proc.setConnection(m_clientConnection);
		}
	}
	
	/**
	 * Walks every class name in the app's dex file, instantiates those under the processors
	 * package through their no-argument constructors, skipping names ending in
	 * RemoteControlProcessor, and keeps the instances that are processors. A caught exception
	 * stops the scan and the set found so far is returned; no package file gives an empty set.
	 */
	private Set<RemoteControlProcessor> loadProcessors(Context context) {
		Set<RemoteControlProcessor> candidates = new HashSet<RemoteControlProcessor>();
		String packagePrefix = "com.mellalin.ldmsagent.remotecontrol.processors.";

		DexFile dex = null;
		try {
			String appFilename = getPackageFileName(context);
			if (appFilename != null && appFilename.length() > 0) {
		    	dex = new DexFile(new File(appFilename));
		    	Enumeration<String> entries = dex.entries();
				if (!entries.hasMoreElements()) {
					logger.debug("--> Enumeration has no elements");
				}
		    	while (entries.hasMoreElements()) {
		    		String cls = entries.nextElement();
			    	if (cls.startsWith(packagePrefix) && !cls.endsWith("RemoteControlProcessor")) {
			    		logger.debug("--> Enumeration: " + cls);
	    	
				    	Object obj = Class.forName(cls).newInstance();
			    		if (obj instanceof RemoteControlProcessor) {
			    			candidates.add((RemoteControlProcessor) obj);
			    		}
			    	}
		    	}
			}
		} catch (IOException ie) {
			logger.error("", ie);
		} catch (ClassNotFoundException cnfe) {
			logger.error("", cnfe);
		} catch (InstantiationException ie) {
			logger.error("", ie);
		} catch (IllegalAccessException iae) {
			logger.error("", iae);
		} finally {
			try {
				if (dex != null)
					dex.close();
			} catch (IOException ie) {
				logger.error("", ie);
			}
		}
		
		return candidates;
	}

	/**
	 * Searches all installed packages for this app's package name and returns its APK path, or
	 * null if none matches.
	 */
	private String getPackageFileName(Context context) {
		String filename = null;
		final PackageManager pm = context.getPackageManager();
		final List<PackageInfo> packageInfo = pm.getInstalledPackages(0);
		for (PackageInfo pkg : packageInfo) {
  			if (pkg.packageName.compareTo("com.mellalin.ldmsagent") == 0) {
	        	filename = pkg.applicationInfo.publicSourceDir;
  			}
		}
		return filename;
	}
	
	/**
	 * Only the low byte is matched, e.g. 0x0134 is looked up as 0x34. Processors sit in a HashSet,
	 * so if two handle one code the one returned depends on iteration order; null means none does.
	 */
	public RemoteControlProcessor getProcessor(
			int command) {
		byte code = (byte) (command & 0xFF);
		if (m_processors != null) {
			for (RemoteControlProcessor processor : m_processors) {
		    	if (processor.doesHandle(code)) {
		    		logger.debug(String.format("Command [%s] is being handled by %s",
		    				Command.getCommandText(command), processor.getClass().getSimpleName()));
		    		return processor;
		    	}
		    }
		}

		return null;
	}
	
    /**
     * The header is built first because makeScreenBuffer writes the image length and checksum into
     * it; both are then written into one buffer sized to their summed lengths and sent in a single
     * call, or dropped when no connection exists.
     */
    public void sendScreenCapture(Bitmap screenCap) {
		try {
			DeviceGraphic deviceGraphic = makeDeviceGraphic(screenCap, null);
			ScreenBuffer screenBuffer = makeScreenBuffer(screenCap, null, deviceGraphic);
			
			ByteBuffer byteBuffer = ByteBuffer.allocate(deviceGraphic.getLength() + screenBuffer.getLength());
			// Multi-byte fields are written least significant byte first.
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			deviceGraphic.write(byteBuffer);
			screenBuffer.write(byteBuffer);
            if (m_clientConnection != null)
                m_clientConnection.send(byteBuffer.array());
		} catch (IOException e) {
			logger.error("", e);
		}
    }

	private DeviceGraphic makeDeviceGraphic(Bitmap screenCap, Rect rect) throws IOException {
		DeviceGraphic deviceGraphic = new DeviceGraphic();
		deviceGraphic.setUsHeaderLen((short) deviceGraphic.getLength());
		deviceGraphic.setUsFlags((short) DeviceGraphic.DGFLAG_SCREEN_JPEG);
		deviceGraphic.setUsScreenX((short) (screenCap != null ? screenCap.getWidth() : 0));
		deviceGraphic.setUsScreenY((short) (screenCap != null ? screenCap.getHeight() : 0));
		if (screenSync == 0) {
			deviceGraphic.setUsX1((short) 0);
			deviceGraphic.setUsY1((short) 0);
			deviceGraphic.setUsX2((short) (screenCap != null ? screenCap.getWidth() : 0));
			deviceGraphic.setUsY2((short) (screenCap != null ? screenCap.getHeight() : 0));
		} else {
			if (rect != null) {
				// Coordinates are cast to short, so values above 32767 wrap, e.g. 40000 becomes
				// -25536.
				int xUL = rect.left;
				int yUL = rect.top;
				int xLR = rect.right;
				int yLR = rect.bottom;
				deviceGraphic.setUsX1((short) xUL);
                deviceGraphic.setUsY1((short) yUL);
                deviceGraphic.setUsX2((short) xLR);
                deviceGraphic.setUsY2((short) yLR);
			} else {
				deviceGraphic.setUsX1((short) 0);
                deviceGraphic.setUsY1((short) 0);
                deviceGraphic.setUsX2((short) 0);
                deviceGraphic.setUsY2((short) 0);
			}
		}
		return deviceGraphic;
	}

	private ScreenBuffer makeScreenBuffer(Bitmap screenCap, Rect rect, DeviceGraphic deviceGraphic) throws IOException {
        int firstX = 0;
        int firstY = 0;
        int screenWidth = 0;
        int screenHeight = 0;
		// With a rectangle the bitmap is cropped to it before compressing; the rectangle must lie
		// inside the bitmap or createBitmap throws.
		if (rect != null) {
			firstX = rect.left;
            firstY = rect.top;
            screenWidth = rect.width();
            screenHeight = rect.height();
			screenCap = Bitmap.createBitmap(screenCap, firstX, firstY, screenWidth, screenHeight);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (screenCap != null) {
			// PNG is lossless, so Android ignores the quality argument 90.
			screenCap.compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		// A null bitmap yields an empty image, so length 0 is recorded.
		byte[] image = out.toByteArray();
		ScreenBuffer screenBuffer = new ScreenBuffer();
		screenBuffer.setLength(image.length);
		screenBuffer.setScreen(image);
        // These header fields must be filled before sendScreenCapture writes the header.
        deviceGraphic.setUlDataLen(image.length);
        deviceGraphic.setUlCRC(getCRC(image));
        return screenBuffer;
	}
	
	private int getCRC(byte[] data) {
		return 0;
	}
}
