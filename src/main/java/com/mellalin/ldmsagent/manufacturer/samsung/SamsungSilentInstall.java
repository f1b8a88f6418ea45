/*
 * Installs and uninstalls APKs silently through the Samsung enterprise ApplicationPolicy, taken
 * from the enterprise_policy system service on LDMSAgent.appContext. Results are only logged, and
 * a SecurityException is logged too.
 */
package com.mellalin.ldmsagent.manufacturer.samsung;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.utils.Logger;

public class SamsungSilentInstall
{
	private ApplicationPolicy appPolicy;
	private Logger logger;
	private Context context;
	private EnterpriseDeviceManager edm;
	
	public SamsungSilentInstall()
	{
		super();
		logger = Logger.getLogger(this.getClass());
		this.context = LDMSAgent.appContext;
		edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
		appPolicy = edm.getApplicationPolicy();
	}

	public void installSilentApk(String payloadName, boolean checkCountable){
		try
		{
			// The first six characters of payloadName are dropped, so callers must put a
			// six-character prefix before the path. A shorter string throws an exception that this
			// catch does not handle.
			String filePath = payloadName.substring(6);
			logger.info("*****Before install silently "+ filePath);
			boolean result = appPolicy.installApplication(filePath,checkCountable);
			if (result)
			{
				logger.info("App installed silently!! yeah!!");

			}
			else
			{
				logger.info ("Issues with installation...");
			}


		}
		catch (SecurityException e)
		{
			logger.error("security Exception " + e.fillInStackTrace());
		}

	}

	public void unistallSilentApk(String packageName, boolean checkCountable){
		try
		{
			// The context and policy are fetched again on each uninstall, replacing the ones set
			// in the constructor.
			context = LDMSAgent.appContext;
			edm = (EnterpriseDeviceManager) context
					.getSystemService("enterprise_policy");
			appPolicy = edm.getApplicationPolicy();
			try
			{
				// Cuts the name at the first .apk, so com.a.b.apk becomes com.a.b, which is then
				// used as a package name.
				if (packageName.contains(".apk"))
				{
					packageName = packageName.substring(0,
							packageName.indexOf(".apk"));
				}
				// The app is stopped before the uninstall call.
				appPolicy.stopApp(packageName);
				boolean result = appPolicy.uninstallApplication(packageName, checkCountable);
				if (result)
				{
					logger.info("Uninstallation of an application package has been successful!");
				}
				else
				{
					logger.info("Uninstallation of an application package has failed.");
				}
			}
			catch (SecurityException e)
			{
				logger.error("SecurityException: " + e.fillInStackTrace());
			}

		}
		catch (SecurityException e)
		{
			logger.error("SecurityException: " + e.fillInStackTrace());
		}
	}
}
