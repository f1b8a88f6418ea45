/*
 * Installs, upgrades and uninstalls apps by sending an AppMgr XML profile to the EMDK profile
 * manager. A shared instance comes from getInstance. openEmdk asks EMDK to connect, and the
 * onOpened callback stores the manager and profile manager and records EMDK support in
 * PropertyStore. Install failures set Apply.Software.Status to 0. release and onClosed drop the
 * manager references.
 */
package com.mellalin.ldmsagent.manufacturer.motorola;

import android.content.Context;

import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.ProfileManager;

public class MotorolaSilentInstall implements EMDKManager.EMDKListener
{
	private EMDKManager 		emdkManager;
	private ProfileManager 		mProfileManager;
	private Logger				logger;
	private Context				context;
	
	/**
	 * Used both as the processProfile name and as the ProfileName parm inside each XML payload.
	 */
	private String 				profileName = "MotoAppMgrProfile";
	/**
	 * Passed as the action of silentInstallApk and written into the AppMgr Action parm.
	 */
	public static final String 	ACTION_INSTALL = "Install";
	public static final String 	ACTION_UPGRADE = "Upgrade";
	
	
	public MotorolaSilentInstall()
	{
		logger = Logger.getLogger(this.getClass());
	}
	
	//shared instance of MotorolaSilentInstall
	private static MotorolaSilentInstall instance;

    /**
     * Creates the object on the first call, and again after release has cleared instance.
     */
    public static MotorolaSilentInstall getInstance() 
    { 
    	if(instance == null)
    	{
    		instance = new MotorolaSilentInstall();
    	}
        return instance; 
    }
    
	public void init(Context context)
	{
		// If connecting throws, both managers stay null, and silentInstallApk then records status
		// 0.
		try
		{
			EMDKResults results;
			// The EMDK manager is not in these results; it arrives later through onOpened.
			results = EMDKManager.getEMDKManager(context, this);
			EMDKResults.STATUS_CODE statusCode = results.statusCode;
		}
		catch (Exception exception) 
		{
		}
	}
	
	public void openEmdk(Context context)
	{
		// Connects only while either manager is missing, so calls made after onOpened do nothing.
		if(emdkManager == null || mProfileManager == null)
		{
			init(context);
			this.context = context;
		}
	}

	/**
	 * EMDK calls this when the connection closes; with the profile manager cleared, installs fail
	 * until onOpened runs again.
	 */
	public void onClosed()
	{
		//Release emdkManager
		emdkManager = null;
		mProfileManager = null;
	}
	
	public void onOpened(EMDKManager emdkmgr)
	{
		this.emdkManager = emdkmgr;
		// The profile manager comes from the PROFILE feature, and every install and uninstall goes
		// through it.
		mProfileManager = (ProfileManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.PROFILE);
		PropertyStore.setItem("EMDK_SUPPORT", "true");
		PropertyStore.setItem("EMDK_ENABLED", "true");
		// If release cleared the shared instance before this connection opened, the new connection
		// is released at once rather than kept.
		if(instance == null)
        {
			release();
        }
	}	
	
	public void silentInstallApk(String filePath, String action, String deviceName)
	{
		// Fails the install until onOpened() has supplied the profile manager.
		if(mProfileManager==null)
		{
			PropertyStore.setItem("Apply.Software.Status","0");
			return;
		}
		try
		{	
			String[] profileParameters = new String[1];
			// Action and file path are XML-escaped, so a quote or ampersand in them stays inside
			// the attribute value; the profile name is a fixed field.
			profileParameters[0] = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<characteristic type=\"Profile\">" +
					"<parm name=\"ProfileName\" value=\""+profileName+"\"/>" +
					"<characteristic type=\"AppMgr\">" +
					"<parm name=\"Action\" value=\""+escapeXmlAttribute(action)+"\"/>" +
					"<parm name=\"APK\" value=\""+escapeXmlAttribute(filePath)+"\"/>" +
					"</characteristic>" +
					"</characteristic>";
			EMDKResults results =mProfileManager.processProfile(profileName, ProfileManager.PROFILE_FLAG.SET, profileParameters);

			// CHECK_XML is treated as success here; any other status, or an exception, sets
			// Apply.Software.Status to 0.
			if(results.statusCode == EMDKResults.STATUS_CODE.CHECK_XML)
			{
				logger.debug(String.format("Device payload %s has installed successfully to device.", deviceName));
			}
			else
			{
				logger.debug(String.format("Device %s has failed to install to device.", deviceName));
				PropertyStore.setItem("Apply.Software.Status","0");
			}
		}
		catch (Exception e)
		{
			logger.debug(String.format("Device %s has failed to install to device for reason %s.", deviceName, e.getLocalizedMessage()));
			PropertyStore.setItem("Apply.Software.Status","0");
		}
	}

	public void silentUninstallApk(String packageName)
	{
		// This one package name is never uninstalled; a null packageName throws here, before the
		// try.
		if(packageName.equals("com.wavelink.android"))
			return;
		try {
			String[] profileParameters = new String[1];
			profileParameters[0] = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<characteristic type=\"Profile\">" +
					"<parm name=\"ProfileName\" value=\""+profileName+"\"/>" +
					"<characteristic type=\"AppMgr\">" +
					"<parm name=\"Action\" value=\"Uninstall\"/>" +
					"<parm name=\"Package\" value=\""+escapeXmlAttribute(packageName)+"\"/>" +
					"</characteristic>" +
					"</characteristic>";
			// Uninstall results are only logged; unlike install, Apply.Software.Status is never
			// changed here.
			EMDKResults results =mProfileManager.processProfile(profileName, ProfileManager.PROFILE_FLAG.SET, profileParameters);

			if(results.statusCode == EMDKResults.STATUS_CODE.CHECK_XML)
			{
				logger.info("App uninstalled success.");
			}
			else
			{
				logger.info("App uninstalled failed.");
			}
		}
		catch (Exception e)
		{
			logger.info(String.format("App uninstalled failed for reason %s.", e.getLocalizedMessage()));
		}
	}

	/**
	 * emdkManager must be non-null, so call this only after onOpened. Clearing instance makes the
	 * next getInstance build a new object.
	 */
	public void release()
	{
        PropertyStore.setItem("EMDK_ENABLED", "false");
        emdkManager.release();
        emdkManager = null;
        mProfileManager = null;
        instance = null;
	}

	//escapes a value placed inside a double-quoted XML attribute
	private static String escapeXmlAttribute(String value)
	{
		// Null comes back unchanged, and the caller then concatenates it as the text null.
		if(value == null)
			return null;
		// The ampersand is replaced first so entities added later are not escaped twice: a"b
		// becomes a&quot;b.
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
}
