/*
 * Applies an application restriction policy through the device's enterprise ApplicationPolicy and
 * ApplicationPermissionControlPolicy. Policies are flat properties: a count key followed by keys
 * indexed from 0, which getAppRestrictionPackages and getPermissionRestrictionList turn into
 * lists. EnforcePolicy applies those lists with enable true; unEnforcePolicy and removePolicy
 * apply the same lists with enable false and turn the store, uninstall and voice dialer back on.
 * Every public entry returns at once on devices that are not SAFE compatible. List setters catch
 * SecurityException and log at debug level, while the store, uninstall and voice dialer setters
 * let exceptions through.
 */
package com.mellalin.ldmsagent.policy;

import android.app.enterprise.ApplicationPermissionControlPolicy;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.AppRestriction;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationRestrictionSAFEpolicyEnforcement {
	
	private static Logger logger = Logger.getLogger(ApplicationRestrictionSAFEpolicyEnforcement.class);
	
	/**
	 * Applies the application restriction policy through Samsung SAFE when restrictions are enabled.
	 * @param context
	 */
	public static void EnforcePolicy(Context context){
		if(!Utils.isSAFECompatible())
		{
			return;//exit method
		}
		// Service name for the enterprise device manager on supporting devices.
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
		ApplicationPolicy appPolicy = edm.getApplicationPolicy();
		ApplicationPermissionControlPolicy appPerm =  edm.getApplicationPermissionControlPolicy();
		
		Policy applicationRestrictionPolicy = APIFactory.getPolicyApi().getApplicationRestrictionPolicy(); 
		
		// Nothing is applied unless the policy exists, is enabled and its restrictions checkbox
		// parses to true.
		if(applicationRestrictionPolicy != null && applicationRestrictionPolicy.isEnabled() == true){

			String valueS = applicationRestrictionPolicy.getPropertyValue("policy.app.samsungsafe.restrictions.chk");
			if(valueS != null)
			{							
				// Boolean.valueOf yields true only for "true" in any case, so "TRUE" enables and
				// "yes" or "1" do not.
				boolean value = Boolean.valueOf(valueS);
				if(value)
				{
					List<AppRestriction> arl = getAppRestrictionPackages(applicationRestrictionPolicy);
					
					List<String> prl =  getPermissionRestrictionList(applicationRestrictionPolicy);
					
					// Enable true adds the listed packages and permissions to the blacklists.
					enforceRestrictionPermissionApps(arl,true,appPolicy,appPerm);
					enforcePermissionToBlacklist(prl,true,appPolicy);
					
					// Each of these three settings is changed only when its key is present; an
					// absent key leaves the device setting as it was.
					valueS = applicationRestrictionPolicy.getPropertyValue("policy.app.uninstall");
					if(valueS != null)
					{							
						value = Boolean.valueOf(valueS);
						enforcePolicyUninstall(value, appPolicy);
					}
						
					valueS = applicationRestrictionPolicy.getPropertyValue("policy.app.voicedialing");
					if(valueS != null)
					{							
						value = Boolean.valueOf(valueS);
						enforcePolicyVoiceDialer(value, appPolicy);
					}
					
					valueS = applicationRestrictionPolicy.getPropertyValue("policy.app.playstore");
					if(valueS != null)
					{							
						value = Boolean.valueOf(valueS);
						enforcePolicyAndroidMarket(value, appPolicy);
					}
				}
			}
		}			
	}
	
	
	/**
	 * Lifts the restrictions using the lists of the policy passed in, not the stored policy. It
	 * also re-allows the store, uninstall and voice dialer and clears the per-app permission
	 * blacklists. Does nothing when policy is null.
	 */
	public static void unEnforcePolicy(Policy policy,Context context){
		if(!Utils.isSAFECompatible())
		{
			return;//exit method
		}
		
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
		ApplicationPolicy appPolicy = edm.getApplicationPolicy();	
		ApplicationPermissionControlPolicy appPerm =  edm.getApplicationPermissionControlPolicy();
		
		// A null policy does nothing, including leaving the store, uninstall and voice dialer
		// settings as they are.
		if(policy != null){

			List<AppRestriction> arl = getAppRestrictionPackages(policy);
			
			List<String> prl =  getPermissionRestrictionList(policy);
			
			enforceRestrictionPermissionApps(arl,false,appPolicy,appPerm);
			enforcePermissionToBlacklist(prl,false,appPolicy);
			enforcePolicyAndroidMarket(true, appPolicy);
			enforcePolicyUninstall(true, appPolicy);
			enforcePolicyVoiceDialer(true, appPolicy);
			unEnforceAppPermissionToBlacklist(appPerm);
		}

	}
	
	/**
	 * Same steps as unEnforcePolicy, but it reads the stored policy and does not require the
	 * policy to be enabled.
	 */
	public static void removePolicy(Context context){		
		if(!Utils.isSAFECompatible())
		{
			return;//exit method
		}
				
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
		ApplicationPolicy appPolicy = edm.getApplicationPolicy();	
		ApplicationPermissionControlPolicy appPerm =  edm.getApplicationPermissionControlPolicy();
		Policy applicationRestrictionPolicy = APIFactory.getPolicyApi().getApplicationRestrictionPolicy(); 
	
		if(applicationRestrictionPolicy != null){

			List<AppRestriction> arl = getAppRestrictionPackages(applicationRestrictionPolicy);
			
			List<String> prl =  getPermissionRestrictionList(applicationRestrictionPolicy);
			
			enforceRestrictionPermissionApps(arl,false,appPolicy,appPerm);
			enforcePermissionToBlacklist(prl,false,appPolicy);
			enforcePolicyAndroidMarket(true, appPolicy);
			enforcePolicyUninstall(true, appPolicy);
			enforcePolicyVoiceDialer(true, appPolicy);
			unEnforceAppPermissionToBlacklist(appPerm);
		}
	}
	
	/**
	 * Example: count "2" with ".0.package" set to com.a and ".1.package" missing gives one entry,
	 * for com.a, since index 1 is skipped. Missing flag keys keep AppRestriction's own defaults,
	 * and an unparsable flag reads as false. A count that is not a number makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	public static List<AppRestriction> getAppRestrictionPackages(Policy policy){
		//returns an empty list if no list is found
		String valueS = policy.getPropertyValue("policy.app.permission.control.count");
		List<AppRestriction> prl = new ArrayList<AppRestriction>();
		
		if(valueS == null || "".equals(valueS))
			return prl;
		else
		{
			int numApps = Integer.valueOf(valueS);
			
			if(numApps > 0){				
				for (int s = 0; s < numApps; s++){						
					//start getting app restrictions
					String str = String.format("policy.app.permission.control.%d.package", s);
					AppRestriction app = new AppRestriction();				
					String packageName = policy.getPropertyValue(str);
					if (packageName != null && !packageName.isEmpty())
						app.packageName = packageName;	
					else
						continue;
					
					str = String.format("policy.app.permission.control.%d.install", s);
					String valueI = policy.getPropertyValue(str);
					if (valueI != null && !valueI.isEmpty())
						app.appInstall = Utils.tryParseBoolean(valueI, false);
					
					str = String.format("policy.app.permission.control.%d.notification", s);
					String valueN = policy.getPropertyValue(str);
					if (valueN != null && !valueN.isEmpty())
						app.notification = Utils.tryParseBoolean(valueN, false);
					
					str = String.format("policy.app.permission.control.%d.widget", s);
					String valueW = policy.getPropertyValue(str);
					if (valueW != null && !valueW.isEmpty())
						app.widgetInstall = Utils.tryParseBoolean(valueW, false);
					
					str = String.format("policy.app.permission.control.%d.forcestop", s);
					String valueF = policy.getPropertyValue(str);
					if (valueF != null && !valueF.isEmpty())
						app.forceStop = Utils.tryParseBoolean(valueF, false);
					
					//find permissions
					str = String.format("policy.app.permission.control.list.%d.count", s);
					// Per-app permissions use a separate key family,
					// "policy.app.permission.control.list.<app>.count" and ".name.<n>"; empty
					// names are skipped.
					String valuePC = policy.getPropertyValue(str);
					
					if (valuePC != null && !valuePC.isEmpty())
					{
						int numPermissions= Integer.valueOf(valuePC);
						
						if(numPermissions > 0){							
							for (int p = 0; p < numPermissions; p++){						
								str = String.format("policy.app.permission.control.list.%d.name.%d", s,p);
								String permission = policy.getPropertyValue(str);
								if (permission != null && !permission.isEmpty())
								{
									app.permissionBlackList.add(permission);
								}
							}
						}
					}			
					
					prl.add(app);//add individual restrictions to the list of all restrictions
				}				
			}
		}	
		return prl;
	}
	
	/**
	 * Device-wide permission names. Example: count "3" with index 1 empty yields the names at
	 * indexes 0 and 2. A zero or negative count gives an empty list.
	 */
	public static List<String> getPermissionRestrictionList(Policy policy){
		//returns an empty list if no list is found
		String valueS = policy.getPropertyValue("policy.app.permission.device.count");
		List<String> prl = new ArrayList<String>();
		
		if(valueS == null || "".equals(valueS))
			return prl;
		else
		{
			int numItems =  Integer.valueOf(valueS);
			
			if(numItems > 0){				
				for (int s = 0; s < numItems; s++){						
					String str = String.format("policy.app.permission.device.%d.name", s);
									
					String permission = policy.getPropertyValue(str);
					if (permission != null && !"".equals(permission))
						prl.add(permission);					
				}				
			}
		}
		return prl;
	}
	
	/***
	 * Collects the per-app restrictions into blacklists and applies them; per-app permission blacklists are only applied when enabling.
	 */
	public static void enforceRestrictionPermissionApps(List<AppRestriction> restrictions, boolean enable, ApplicationPolicy appPolicy, ApplicationPermissionControlPolicy appPerm){
				
		// Each list holds the packages whose flag is false. The same lists are built whether
		// enabling or disabling, so disabling removes exactly the packages that enabling added.
		List<String> installBlacklist = new ArrayList<String>();
		List<String> notificationBlacklist = new ArrayList<String>();
		List<String> widgetBlacklist = new ArrayList<String>();
		List<String> forceStopBlacklist = new ArrayList<String>();
		List<String> permissionBlacklist = new ArrayList<String>();
		
		for(AppRestriction app : restrictions){
			String packageName = app.packageName; 

			if(!app.appInstall){
				installBlacklist.add(packageName);
			}

			if(!app.notification){
				notificationBlacklist.add(packageName);
			}

			if(!app.widgetInstall){
				widgetBlacklist.add(packageName);
			}

			if(!app.forceStop){
				forceStopBlacklist.add(packageName);
			}

			// Per-app permission blacklists are never removed here; the lifting paths clear them
			// with unEnforceAppPermissionToBlacklist.
			if(enable){
				for (String appPermissionBlackList : app.permissionBlackList){

					// A fresh one-package list for every permission, so each permission becomes
					// its own call for this package alone.
					permissionBlacklist = new ArrayList<String>(Arrays.asList(packageName));
					enforceAppPermissionToBlacklist(appPermissionBlackList, permissionBlacklist, appPerm);
				}
			}
			
		}

		//apply policy
		if(!installBlacklist.isEmpty()){
			// Empty lists are skipped, so the service is not called with nothing to change.
			setAppInstallRestriction(installBlacklist,enable,appPolicy);
		}

		if(!notificationBlacklist.isEmpty()){
			setAppNotificationRestriction(notificationBlacklist,enable,appPolicy);
		}

		if(!widgetBlacklist.isEmpty()){
			setAppWidgetInstallRestriction(widgetBlacklist,enable,appPolicy);
		}

		if(!forceStopBlacklist.isEmpty()){
			setAppForceStopRestriction(forceStopBlacklist,enable,appPolicy);
		}
	}

	
	public static void setAppInstallRestriction(List<String> listOfAppsToRestrictInstall, boolean restrict,ApplicationPolicy appPolicy){
		// Called package by package, so a SecurityException for one package is logged and the rest
		// still run.
		for(int s = 0; s < listOfAppsToRestrictInstall.size(); s++){
			String packageName = listOfAppsToRestrictInstall.get(s);
			try {
				if(restrict){
					appPolicy.setApplicationInstallationDisabled(packageName);
				}else{
					appPolicy.setApplicationInstallationEnabled(packageName);
				}
			}
			catch(SecurityException sx)
			{
				logger.debug("set application install restriction ("+restrict+") : " + packageName);
			}
		}
	}
	
	public static void setAppNotificationRestriction(List<String> listOfAppsToRestrictNotifications, boolean restrict,ApplicationPolicy appPolicy){
		
		// One call for the whole list, so a SecurityException leaves the whole batch unapplied.
		try {
			if(restrict){
				appPolicy.addPackagesToNotificationBlackList(listOfAppsToRestrictNotifications);
			}else{
				appPolicy.removePackagesFromNotificationBlackList(listOfAppsToRestrictNotifications);
			}
		}
		catch(SecurityException sx)
		{
			logger.debug("set application notification restriction ("+restrict+").");
		}
	}
	
	public static void setAppWidgetInstallRestriction(List<String> listOfAppsToRestrictWidgetInstall, boolean restrict,ApplicationPolicy appPolicy){
		
		try {
			if(restrict){
				appPolicy.addPackagesToWidgetBlackList(listOfAppsToRestrictWidgetInstall);
			}else{
				appPolicy.removePackagesFromWidgetBlackList(listOfAppsToRestrictWidgetInstall);
			}
		}
		catch(SecurityException sx)
		{
			logger.debug("set application notification restriction ("+restrict+").");
		}
	}
		
	public static void setAppForceStopRestriction(List<String> listOfForceStopPackages, boolean restrict,ApplicationPolicy appPolicy){
		
		try {
			if(restrict){
				appPolicy.addPackagesToForceStopBlackList(listOfForceStopPackages);
			}else{
				appPolicy.removePackagesFromForceStopBlackList(listOfForceStopPackages);
			}
		}
		catch(SecurityException sx)
		{
			logger.debug("set application notification restriction ("+restrict+").");
		}
	}
	
	public static void enforcePolicyUninstall(boolean uninstallable,ApplicationPolicy appPolicy)
	{
		// true sets uninstallation mode 1, false sets mode 0.
		if(uninstallable)
			appPolicy.setApplicationUninstallationMode(1);
		else
			appPolicy.setApplicationUninstallationMode(0);
	}
	
	public static void enforcePolicyVoiceDialer(boolean enable,ApplicationPolicy appPolicy)
	{	
		if(enable)				
			appPolicy.enableVoiceDialer();
		else
			appPolicy.disableVoiceDialer();
	}
	
	public static void enforcePolicyAndroidMarket(boolean enable,ApplicationPolicy appPolicy)
	{		
		if(enable)		
			appPolicy.enableAndroidMarket();
		else
			appPolicy.disableAndroidMarket();
	}
	
	public static void enforcePermissionToBlacklist(List<String> permissionBlackList,boolean enable,ApplicationPolicy appPolicy)
	{
		// Each permission has its own try, so one refused permission does not stop the others.
		for(String permission : permissionBlackList){
			try {
				if(enable)		
					appPolicy.addAppPermissionToBlackList(permission);
				else
					appPolicy.removeAppPermissionFromBlackList(permission);
			}
			catch(SecurityException sx)
			{
				logger.debug("set permission to blacklist ("+enable+"): " + permission);
			}
		}
	}
	
	/**
	 * appPermissionBlackList is a single permission name that is blacklisted for every package in
	 * packages. The log shows only the first package.
	 */
	public static void enforceAppPermissionToBlacklist(String appPermissionBlackList, List<String> packages,ApplicationPermissionControlPolicy appPerm)
	{
		try {
			appPerm.addPackagesToPermissionBlackList(appPermissionBlackList, packages);			
		}
		catch(SecurityException sx)
		{
			if(packages == null || packages.size() <= 0)
				logger.debug("set app permission to blacklist (null): " + appPermissionBlackList);
			else
				logger.debug("set app permission to blacklist ("+packages.get(0)+"): " + appPermissionBlackList);
		}
	}

	public static void unEnforceAppPermissionToBlacklist(ApplicationPermissionControlPolicy appPerm)
	{
		try {
			// Takes no list, so the result does not depend on which policy is being lifted.
			appPerm.clearPackagesFromPermissionBlackList();	
		}
		catch(SecurityException sx)
		{
			logger.debug("unenforce app permission to blacklist");
		}
	}
}
