/*
 * Applies stored Wi-Fi policies to the device's configured networks through WifiManager.
 * enforceStoredPolicies reads each enabled policy's properties and finds or builds the matching
 * WifiConfiguration by quoted SSID. It sets that configuration's security (WPA personal, EAP, WEP
 * or open) and proxy, then adds or updates it, giving policy networks rising priorities from 1 in
 * policy order. The proxy values applied for each policy are saved in PropertyStore under the
 * policy GUID, so a later run can tell whether the connected network's proxy changed and force a
 * reconnect. Afterwards lower non-policy networks are renumbered above the policy ones, and
 * syncWiFiConfigurations removes networks that earlier policies configured but no current policy
 * names.
 */
package com.mellalin.ldmsagent.policy;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.PoliciesEnforcementResult;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.beans.VersionComparator;
import com.mellalin.ldmsagent.utils.BeanUtil;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance state; every method works on the WifiManager, Context or WifiConfiguration it
 * is given, plus PropertyStore and the policy API.
 */
public class WiFiPolicyEnforcement {
    private static final Logger logger = Logger.getLogger (WiFiPolicyEnforcement.class);
    /**
     * Values of policy.wifi.security, compared case-insensitively in enforceStoredPolicies; any
     * other value, including an empty one, is configured as an open network.
     */
    public static final String WPA_WPA2 = "wpa/wpa2";
    public static final String EAP = "802.1xEAP";
    public static final String WEP = "wep";
    public static final String NONE = "none";
    
    /**
     * Policy property keys read with getPropertyValue; a missing key leaves the matching local
     * default in place.
     */
    public static final String POLICY_WIFI_SSID = "policy.wifi.ssid";
    public static final String POLICY_WIFI_SECURITY = "policy.wifi.security";
    private static final String POLICY_WIFI_HIDDEN = "policy.wifi.hidden";
    public static final String POLICY_WIFI_AUTO_JOIN = "policy.wifi.auto.join";
    private static final String POLICY_WIFI_ANDROID_EAP_TYPE = "policy.wifi.androidEAPType";
    public static final String POLICY_WIFI_PROXY_TYPE = "policy.wifi.proxy.type";
    public static final String POLICY_WIFI_PROXY_SERVER = "policy.wifi.proxy.server";
    public static final String POLICY_WIFI_PROXY_SERVER_PORT = "policy.wifi.proxy.server.port";
    public static final String POLICY_WIFI_PROXY_AUTO_SERVER_URL = "policy.wifi.proxy.server.url";
    public static final String POLICY_WIFI_PROXY_USER = "policy.wifi.proxy.user";
    public static final String POLICY_WIFI_PROXY_PASSWORD = "policy.wifi.proxy.password";
    public static final String POLICY_WIFI_PROXY_BYPASS = "policy.wifi.proxy.bypass";
    private static final String POLICY_WIFI_EAP_PHASE2_AUTH = "policy.wifi.eapPhase2Auth";
    private static final String POLICY_WIFI_ANDROID_EAP_ANON_IDENT = "policy.wifi.androidEAPAnonIdent";
    private static final String POLICY_WIFI_USERSET_USERNAME = "policy.wifi.userset.username";
    private static final String POLICY_WIFI_USERSET_PASSWORD = "policy.wifi.userset.password";
    private static final String POLICY_WIFI_USERNAME = "policy.wifi.username";
    private static final String POLICY_WIFI_PASSWORD = "policy.wifi.password";
    private static final String POLICY_WIFI_WIRELESS_PASSWORD = "policy.wifi.wireless.password";
    /**
     * Suffixes appended to a policy GUID and a dot to form PropertyStore keys for the proxy values
     * last applied, e.g. GUID g1 gives the key g1.proxyType; resetWifiIfNeeded reads them back.
     */
    public static final String LAST_WIFI_PROXY_TYPE = "proxyType";
    public static final String LAST_WIFI_PROXY_SERVER_ADDRESS = "proxyServerAddress";
    public static final String LAST_WIFI_PROXY_SERVER_PORT = "proxyServerPort";
    public static final String LAST_WIFI_PROXY_AUTO_SERVER_URL = "proxyAutoServerUrl";
    public static final String LAST_WIFI_PROXY_USER = "proxyUser";
    public static final String LAST_WIFI_PROXY_PASSWORD = "proxyPassword";
    public static final String LAST_WIFI_PROXY_BYPASS = "proxyBypass";

    /**
     * Codes written to the WifiEnterpriseConfig eapMethod property by getEapMethod; EAP_NONE (-1)
     * is the result for an unrecognised type.
     */
    private static final int EAP_PEAP = 0;
    private static final int EAP_TLS = 1;
    private static final int EAP_TTLS = 2;
    private static final int EAP_PASSWORD = 3;

    /**
     * Codes written to the WifiEnterpriseConfig phase2Method property by getPhase2Method; unknown
     * names map to EAP_PHASE2_NONE.
     */
    private static final int EAP_PHASE2_NONE  = 0;			
    private static final int EAP_PHASE2_PAP = 1;
    private static final int EAP_PHASE2_MSCHAP = 2;	
    private static final int EAP_PHASE2_MSCHAPV2 = 3;	
    private static final int EAP_PHASE2_GTC = 4;
    private static final int EAP_NONE = -1;

    private static final String PHASE2_START_WITH = "auth=";	
    /**
     * Names of the constants looked up by reflection on the platform ProxySettings enum classes.
     */
    private static final String NONE_PROXY = "NONE";
    private static final String STATIC_PROXY = "STATIC";
    private static final String PAC_PROXY = "PAC";
    /**
     * Proxy type values from the policy, matched case-insensitively; a non-empty type matching
     * neither Manual nor Automatic clears the proxy just as None does.
     */
    private static final String PROXY_TYPE_NONE = "None";
    private static final String PROXY_TYPE_AUTO = "Automatic";
    private static final String PROXY_TYPE_MANUAL = "Manual";

    /**
     * Nested class searched for in setupEapByReflection, where INT_EAP, INT_PHASE2,
     * INT_ANONYMOUS_IDENTITY, INT_IDENTITY and INT_PASSWORD name the public WifiConfiguration
     * fields it writes.
     */
    private static final String INT_ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";
    private static final String INT_IDENTITY = "identity";
    private static final String INT_PASSWORD = "password";
    private static final String INT_ANONYMOUS_IDENTITY = "anonymous_identity";
    private static final String INT_CA_CERT = "ca_cert";
    private static final String INT_CLIENT_CERT = "client_cert";
    private static final String INT_PRIVATE_KEY = "private_key";
    private static final String INT_PHASE2 = "phase2";
    private static final String INT_EAP = "eap";
    
    //get the max priority value of list
    public static int getMaxPriority(List<WifiConfiguration> configuredNetworks) {
        int pri = 0;
        for(WifiConfiguration config : configuredNetworks) {
            if(config.priority > pri) {
                pri = config.priority;
            }
        }
        return pri;
    }

    /**
     * Turns a WifiConfiguration.Status code into a localized label for the log message below; any
     * other code gets the unknown label.
     */
    private static final String getStatusStr(Context context, int status) {
        switch (status) {
            case WifiConfiguration.Status.DISABLED:
                return context.getString(R.string.wifi_status_disabled);
            case WifiConfiguration.Status.ENABLED:
                return context.getString(R.string.wifi_status_enabled);
            case WifiConfiguration.Status.CURRENT:
                return context.getString(R.string.wifi_status_current);
            default:
                return context.getString(R.string.wifi_status_unknown);
        }
    }

    /**
     * Returns the merged task statuses of all policies plus an overall success flag; when Wi-Fi is
     * off it changes nothing and returns an empty status map with the flag false.
     */
    public PoliciesEnforcementResult enforceStoredPolicies(Context context) {
        List<Policy> policies = APIFactory.getPolicyApi().getWifiPolicies();
        HashMap<Integer,Integer> statusUpdates = new HashMap<Integer,Integer>();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        
        if(!wifiManager.isWifiEnabled()) {
            logger.warn("Wifi is currently disabled!");
            return new PoliciesEnforcementResult(statusUpdates, false);
        }
        // Quoted SSIDs of every network a policy wrote in this run; the renumbering pass uses them
        // to leave policy networks alone.
        Set<String> wifiSsids = new HashSet<String>(policies.size());
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        
        // Sort the existing configured networks by priority
        Collections.sort(configuredNetworks, new Comparator<WifiConfiguration>() {
            public int compare(WifiConfiguration o1, WifiConfiguration o2) {
                return o1.priority > o2.priority ? 1 : o1.priority < o2.priority ? -1 : 0;
            }
        });       
            
        String currentConnectedWifi = null;
        // Next priority to hand out; each processed policy takes one, so three policies get 1, 2
        // and 3 and renumbering of other networks starts at 4.
        int wifiPriority = 1;
        // reconnect records that a network was updated, enabled or renumbered, and it becomes the
        // overall result only when syncWiFiConfigurations returns false; applied turns true once
        // any add or update returns a valid id, and only then is the configuration saved.
        boolean reconnect = false;
        boolean overallSuccess = true;
        boolean applied = false;
        // Finds the network the device reports as CURRENT; its quoted SSID later keeps that
        // network enabled even when its policy does not ask for auto-join.
        for(WifiConfiguration config : configuredNetworks) {
            if (null == config.SSID) {
                // Not sure if this can happen
                continue;
            }
            
            logger.info(String.format("Found existing wifi '%s' with status '%s'", config.SSID, getStatusStr(context, config.status)));
            if(config.status == WifiConfiguration.Status.CURRENT) {
                logger.info(String.format("Currently connected wifi: %s", config.SSID));
                currentConnectedWifi = config.SSID;
            }
        }        
        
        // With this true, syncWiFiConfigurations skips removing the connected network only when no
        // other configured network would remain.
        boolean removeUnconfiguredWiFi = true;
        for(Policy policy : policies) {
            String wifiSsid = "";
            String wifiSecurity = "";
            String username = "";
            String password = "";
            String wirelessPassword = "";
            boolean hidden = false;
            boolean autoJoin = false;
            String eapType = "";
            String phase2Auth = "";
            String eapAnonIdent = "";
            
            WifiProxySettings proxySet = new WifiProxySettings();
            
            HashMap<Integer,Integer> taskUpdates = new HashMap<Integer,Integer>();
            // Comma-separated task ids; e.g. 12,15 adds entries 12 and 15 as SUCCESS, and a
            // non-numeric entry is logged and skipped while the others still count.
            String taskIds = policy.getPropertyValue("policy.taskIdList");

            if ( null != taskIds ) {
                String[] taskIdsSplit = taskIds.split(",");
                
                for (String id : taskIdsSplit) {
                	try {
                		int idTmp = Integer.parseInt(id);
                		taskUpdates.put(idTmp, Policy.TASK_STATUS_SUCCESS);
                	} catch (NumberFormatException e) {
                		logger.error(String.format("Unexpected exception parsing TaskIdList: %s", taskIds));
                	}
                }
            }
            // A disabled policy reports its tasks as they are and leaves its network untouched;
            // syncWiFiConfigurations still reads its SSID, so an existing network it names is not
            // removed there.
            if (!policy.isEnabled()) {
                logger.debug("Policy " + policy.getName() + " is disabled");
                if ( null != taskIds ) {
                    // Record the task statuses of the disabled policy
                    PolicyEnforcementApi.mergeTaskStatuses(statusUpdates, taskUpdates);
                }
                continue;
            } else {
                logger.debug("Policy " + policy.getName() + " is enabled, proceeding");
            }
            
            // Skip EAP policies whose credentials will be asked from the user
            if ( PropertyStore.haveEapCredType(policy)) {
                String credsState = policy.getPropertyValue("prop.wifi.creds.state");
                if (null != credsState &&
                    (credsState.equals("prompt.required.both") ||
                     credsState.equals("prompt.required.un.prefill")) ) {
                  logger.debug("Skipping EAP policy because we will ask user to enter creds and configure it later: " + policy.getGuid());
                  PolicyEnforcementApi.mergeTaskStatuses(statusUpdates, taskUpdates);
                  continue;
                }
            }
  
            // A policy without an SSID keeps the empty default, which becomes a quoted empty SSID
            // below.
            String wifiSsidTmp =  policy.getPropertyValue(POLICY_WIFI_SSID);
            if (wifiSsidTmp != null) {
            	wifiSsid = wifiSsidTmp;
            }
            if(wifiSsid != null) {
            	String wifiSecurityTmp = policy.getPropertyValue(POLICY_WIFI_SECURITY);
                if (wifiSecurityTmp != null) {
                	wifiSecurity = wifiSecurityTmp;
                }
            	/** the username and password input by user on the client has the highest priority */
                username = policy.getPropertyValue(POLICY_WIFI_USERSET_USERNAME);
                if ( null != username) {
                	logger.debug("Using username from user dialog");
                } else {
                	username = policy.getPropertyValue(POLICY_WIFI_USERNAME);
                	if ( null != username ) {
                		logger.debug("Using username from profile");
                	} else {
                		username = "";
                	}
                }
                
                password = policy.getPropertyValue(POLICY_WIFI_USERSET_PASSWORD);
                if (null != password) {
                    logger.debug("Using password from user dialog");
                } else {
                    password = policy.getPropertyValue(POLICY_WIFI_PASSWORD);
    				if ( null != password ) {
    					logger.debug("Using password from profile");
    				} else {
    					password = "";
    				}
                }
                
                // Key for WPA personal and WEP; the EAP path uses username and password instead.
                String wPassword = policy.getPropertyValue(POLICY_WIFI_WIRELESS_PASSWORD);
                if(wPassword != null) {
                	wirelessPassword = wPassword;
                }
    
                // Boolean.valueOf treats any text other than true, in any letter case, as false.
                String wifiHiddenTmp = policy.getPropertyValue(POLICY_WIFI_HIDDEN);
                if (wifiHiddenTmp != null) {
                	hidden = Boolean.valueOf( wifiHiddenTmp).booleanValue();
                }
                
                String wifiAutoJoinTmp = policy.getPropertyValue(POLICY_WIFI_AUTO_JOIN);
                if (wifiAutoJoinTmp != null) {
                	autoJoin = Boolean.valueOf( wifiAutoJoinTmp).booleanValue();
                }
    
                String propertyValue = policy.getPropertyValue(POLICY_WIFI_ANDROID_EAP_TYPE);
                if (propertyValue != null) {
                	eapType = propertyValue;
                }
                                
                propertyValue = policy.getPropertyValue(POLICY_WIFI_EAP_PHASE2_AUTH);
                if ( null != propertyValue ) {
                	phase2Auth = propertyValue;
                }
                
                propertyValue = policy.getPropertyValue(POLICY_WIFI_ANDROID_EAP_ANON_IDENT);
                if ( null != propertyValue ) {
                	eapAnonIdent = propertyValue;
                }
                
                propertyValue = policy.getPropertyValue(POLICY_WIFI_PROXY_TYPE);
                if ( null != propertyValue ) {
              	  proxySet.proxyType = propertyValue;
                }
                propertyValue = policy.getPropertyValue(POLICY_WIFI_PROXY_SERVER);
                if ( null != propertyValue ) {
                	  proxySet.hostAddress = propertyValue;
                }
                  propertyValue = policy.getPropertyValue(POLICY_WIFI_PROXY_SERVER_PORT);
                  if ( null != propertyValue ) {
                  	  try {
                  	      proxySet.hostPort = Integer.parseInt(propertyValue);
                  	  } catch (NumberFormatException e) {
                  	      // an empty or non-numeric port stays 0, as a missing one does
                  	  }
                  }
                propertyValue = policy.getPropertyValue(POLICY_WIFI_PROXY_AUTO_SERVER_URL);
                if ( null != propertyValue ){
                	proxySet.autoServerUrl = propertyValue;
                }
                propertyValue = policy.getPropertyValue(POLICY_WIFI_PROXY_USER);
                if ( null != propertyValue ) {
                	proxySet.proxyUser = propertyValue;
                }
                propertyValue = policy.getPropertyValue(POLICY_WIFI_PROXY_PASSWORD);
                if ( null != propertyValue ){
                	proxySet.proxyPassword = propertyValue;
                }
                propertyValue = policy.getPropertyValue(POLICY_WIFI_PROXY_BYPASS);
                if ( null != propertyValue ) {
                  	proxySet.proxyBypasses = propertyValue;
                }
            }
            
            // Now find existing configuration
            WifiConfiguration existingConfig = null;
            // Configured networks hold SSIDs wrapped in double quotes, so the policy SSID MyNet is
            // matched against MyNet with quotes around it.
            String fullSsid = "\"" + wifiSsid + "\""; // Wraps SSID in quotes always                        
            for (WifiConfiguration networkConfig : configuredNetworks) {
                if ( null == networkConfig.SSID) { continue; }

                if (networkConfig.SSID.equals(fullSsid)) {
                    logger.info(String.format("Found matching wifi configuration for '%s'", wifiSsid));
                    existingConfig = networkConfig;
                    break;
                }
            }
            
            // If no existing configuration found, create a new one
            WifiConfiguration config = existingConfig;
            if (config == null) {
                config = new WifiConfiguration();
            }
            
            // Compared with the quoted form because currentConnectedWifi was taken from a
            // configured network's SSID field.
            boolean currentConnectedWifiMatched = ((currentConnectedWifi != null) &&
                currentConnectedWifi.equals(fullSsid));
            
            // Update configuration values
            config.SSID = fullSsid;
            config.hiddenSSID = hidden;
            // The network is marked enabled when it is the one connected now or when the policy
            // asks for auto-join, otherwise disabled.
            config.status = (currentConnectedWifiMatched || autoJoin)
                        ? WifiConfiguration.Status.ENABLED
                        : WifiConfiguration.Status.DISABLED;
            // Overwrites any earlier priority, so policy networks take 1, 2, 3 and so on in
            // policy-list order.
            config.priority = wifiPriority++;
            
            // The security value chooses how key management and ciphers are set; EAP uses
            // WifiEnterpriseConfig when Utils.hasWifiEnterpriseConfig returns true and the
            // EnterpriseField reflection path otherwise.
            if(wifiSecurity.equalsIgnoreCase(WPA_WPA2)) {
                configureWpaPersonal(wirelessPassword, config);
            } else if(wifiSecurity.equalsIgnoreCase(EAP)) {
                prepBasicConfig4EAP(config);
                if(Utils.hasWifiEnterpriseConfig()) {
                    setupWifiEnterpriseConfig(eapAnonIdent, phase2Auth, eapType, username, password, config);
                }else{
                    setupEapByReflection(eapAnonIdent, phase2Auth, eapType, username, password, config);
                }
            } else if(wifiSecurity.equalsIgnoreCase(WEP)) {
                configWEP(wirelessPassword, config);
            } else {	// security is NONE
                // Any other security value, including empty, gives an open network with key
                // management NONE only.
                config.allowedKeyManagement.clear();
                config.allowedKeyManagement.set(KeyMgmt.NONE);
            }
            
            // An empty proxy type leaves the configuration's proxy as it was; a reflection failure
            // in any proxy setup marks every task of this policy FAILED, yet the network is still
            // added or updated below.
            try {
                // Setup the wifi proxy settings
                if (!TextUtils.isEmpty(proxySet.proxyType)) {
    	            logger.info(String.format("Applying %s proxy on the %s Wifi.", proxySet.proxyType, wifiSsid));

                	if (proxySet.proxyType.equalsIgnoreCase(PROXY_TYPE_MANUAL)) {
                		setupProxyManualSetting(context, config, proxySet);
                	} else if(proxySet.proxyType.equalsIgnoreCase(PROXY_TYPE_AUTO)) {
                		setupProxyAutoSetting(config, proxySet);
                	} else {  // Clear the proxy setting and disable it. 
                		setupProxyNoneSetting(config);
                	}
                }	
            } catch (Exception e) {
                // Mark the policy's tasks as failed
                logger.error(e.getMessage(), e);
                Iterator<Integer> taskIds2 = taskUpdates.keySet().iterator();
                while(taskIds2.hasNext()) {
                    taskUpdates.put(taskIds2.next(), Policy.TASK_STATUS_FAILED);
                }
            }
            // Keep track of new wifi SSID so we can remove stale/inactive networks
            wifiSsids.add(config.SSID);
            
            int netId;
            // For an existing network updateNetwork returns its id or -1; when that id is the
            // connected one, resetWifiIfNeeded compares the proxy with the stored values and
            // reconnects on a change.
            if (null != existingConfig) {	// Update the existing wifi configuration
                netId = wifiManager.updateNetwork(config);
                WifiInfo info = wifiManager.getConnectionInfo();
                if((null != info) && (info.getNetworkId() == netId)) {
                    // this is the current connected network
                    if(resetWifiIfNeeded(wifiManager, policy.getGuid(), proxySet)) {
                        reconnect = true;
                    }
                    reconnect = true;
                }
            }else{ // Add a new wifi configuration
                // enableNetwork with false leaves the other networks enabled; a new network is
                // enabled only for auto-join, whose status was already set to ENABLED above.
                netId = wifiManager.addNetwork(config);
                if(netId > -1) {
                    // Enable the new network when it is set to auto-join
                    if(autoJoin && config.status != WifiConfiguration.Status.DISABLED) {
                        wifiManager.enableNetwork(netId, false);
                        reconnect = true;
                    }
                }
            }
            // On success the unquoted SSID is recorded as policy-configured, which lets
            // syncWiFiConfigurations remove the network once no policy names it, and the applied
            // proxy values are saved under the GUID for the next comparison; the port is stored as
            // text, e.g. 0 when none was given.
            if(netId > -1) {
                applied = true;
                APIFactory.getPolicyApi().addToConfiguredWiFi(wifiSsid);
                // These writes must follow resetWifiIfNeeded, which compares against the values
                // stored on the previous run.
                PropertyStore.setItem(policy.getGuid() + "." + LAST_WIFI_PROXY_TYPE, proxySet.proxyType);
                PropertyStore.setItem(policy.getGuid() + "." + LAST_WIFI_PROXY_SERVER_ADDRESS, proxySet.hostAddress);
                PropertyStore.setItem(policy.getGuid() + "." + LAST_WIFI_PROXY_SERVER_PORT, String.valueOf(proxySet.hostPort));
                PropertyStore.setItem(policy.getGuid() + "." + LAST_WIFI_PROXY_AUTO_SERVER_URL, proxySet.autoServerUrl);
                PropertyStore.setItem(policy.getGuid() + "." + LAST_WIFI_PROXY_BYPASS, proxySet.proxyBypasses);
                PropertyStore.setItem(policy.getGuid() + "." + LAST_WIFI_PROXY_USER, proxySet.proxyUser);
                PropertyStore.setItem(policy.getGuid() + "." + LAST_WIFI_PROXY_PASSWORD, proxySet.proxyPassword);
                PropertyStore.setProperty("prop.enforced", "true", policy.getGuid(), false);
                logger.info(String.format("Enforced Wifi Policy: %s", wifiSsid));
               } else {
                   // No network was configured, so the policy's tasks fail
                   for (Integer taskId : taskUpdates.keySet()) {
                       taskUpdates.put(taskId, Policy.TASK_STATUS_FAILED);
                   }
               }
                    
            // Merges this policy's task results into the overall map, whether the network was
            // written or not.
            PolicyEnforcementApi.mergeTaskStatuses(statusUpdates, taskUpdates);
        }
        
        // Runs only when a policy network was written; each non-policy network with a priority
        // below the next free value is moved to that value, which then rises. E.g. with two
        // policies the next value is 3, an unmanaged network at 1 becomes 3, and the loop stops at
        // the first unmanaged one already at 4 or more.
        if (!wifiSsids.isEmpty()) {
            // Update priorities for any wifi that is not under policy
            for(WifiConfiguration config : configuredNetworks) {
                // Networks without an SSID are skipped here as in the other loops.
                if ( null == config.SSID ) { continue; }
                if (wifiSsids.contains(config.SSID)) {
                    continue;   // Skip networks under policy
                }
                if(config.priority >= wifiPriority) {
                    break;   // Done, everything after this will have a higher priority
                }
                if(config.priority != wifiPriority) {
                    config.priority = wifiPriority;
                    wifiManager.updateNetwork(config); 
                      wifiPriority++;
                    reconnect = true;
                }
            }
        }
        
        // When the sync removed nothing, overallSuccess takes the value of reconnect; when it
        // removed something, overallSuccess stays true.
        if(!syncWiFiConfigurations(context, policies, removeUnconfiguredWiFi)) {
            overallSuccess = reconnect;
        }
        
        // saveConfiguration persists the added and updated networks, and runs only when some
        // policy network got a valid id.
        if(applied){
            wifiManager.saveConfiguration();
        }
        return new PoliciesEnforcementResult(statusUpdates, overallSuccess);
    }

    /**
     * Compares the proxy values about to be applied with those stored under the GUID on the last
     * successful run; if any differ it disconnects and reconnects so the new proxy takes effect,
     * and returns whether it did.
     */
    private boolean resetWifiIfNeeded(WifiManager wifiManager, String guid, WifiProxySettings proxySet) {
        boolean hasChanged = false;
        // First check if proxy type has changed
        String prevProxyType = PropertyStore.getItem(guid + "." + LAST_WIFI_PROXY_TYPE);
        // A change of type alone is enough, e.g. Manual last time and Automatic now.
        int comparison = Utils.compareStrings(proxySet.proxyType, prevProxyType);
        if (comparison != 0) {
            // Proxy type has changed
            hasChanged = true;
        } else if ( proxySet.proxyType != null ) {
            // We didn't detect any proxy type changes, now check if the proxy type's 
            //   settings have changed.
            if (proxySet.proxyType.equalsIgnoreCase(PROXY_TYPE_AUTO)) {
                String storedValue = PropertyStore.getItem(guid + "." + LAST_WIFI_PROXY_AUTO_SERVER_URL);
                comparison = Utils.compareStrings(proxySet.autoServerUrl, storedValue);
                if (comparison != 0) {
                    hasChanged = true;
                }

            } else if (proxySet.proxyType.equalsIgnoreCase(PROXY_TYPE_MANUAL)) {
                String storedValue = PropertyStore.getItem(guid + "." + LAST_WIFI_PROXY_SERVER_ADDRESS);
                comparison = Utils.compareStrings(proxySet.hostAddress, storedValue);
                if (comparison != 0) {
                    hasChanged = true;
                }
                storedValue = PropertyStore.getItem(guid + "." + LAST_WIFI_PROXY_SERVER_PORT);
                // The port is compared as text because it was stored with String.valueOf, e.g.
                // 8080 against a stored 8080.
                comparison = Utils.compareStrings(String.valueOf(proxySet.hostPort), storedValue);
                if (comparison != 0) {
                    hasChanged = true;
                }
                storedValue = PropertyStore.getItem(guid + "." + LAST_WIFI_PROXY_BYPASS);
                comparison = Utils.compareStrings(proxySet.proxyBypasses, storedValue);
                if (comparison != 0) {
                    hasChanged = true;
                }
            }
        }
        if (hasChanged) {
            // Proxy settings have changed, disconnect and reconnect
            wifiManager.disconnect();
            wifiManager.reconnect();
            return true;
        } else {
            return false;
        }
    }
    
    /** Configures WPA-EAP through WifiEnterpriseConfig */
    private void setupWifiEnterpriseConfig(
                            String eapAnonIdent, 
                            String phase2Auth, 
                            String eapType, 
                            String username, 
                            String password,
                            WifiConfiguration config) {
        try {
            // The class is loaded by name and filled through BeanUtil; null or empty arguments are
            // skipped so the object keeps its own defaults for them, and the three reflection
            // failures caught below are only logged.
            Class<?> wifiEnterpriseConfigClass = Class.forName("android.net.wifi.WifiEnterpriseConfig");
            Object wifiEnterpriseConfig = wifiEnterpriseConfigClass.newInstance();
            
            if(eapAnonIdent != null && !eapAnonIdent.isEmpty()){
            	BeanUtil.setValue(wifiEnterpriseConfig, "anonymousIdentity", eapAnonIdent);
            }
            if(phase2Auth != null && !phase2Auth.isEmpty()){
            	// Names become the integer codes defined above, e.g. MSCHAPV2 gives 3 and TTLS
            	// gives 2.
            	BeanUtil.setValue(wifiEnterpriseConfig, "phase2Method", getPhase2Method(phase2Auth));
            }
            if(eapType != null && !eapType.isEmpty()){
            	BeanUtil.setValue(wifiEnterpriseConfig, "eapMethod", getEapMethod(eapType));
            }
            if(username != null && !username.isEmpty()){
            	BeanUtil.setValue(wifiEnterpriseConfig, "identity", username);
            }
            if(password != null && !password.isEmpty()){
            	BeanUtil.setValue(wifiEnterpriseConfig, "password", password);
            }
            
            // Attaches the filled object to the configuration's enterpriseConfig property through
            // BeanUtil.set.
            BeanUtil.set(config, "enterpriseConfig", wifiEnterpriseConfig);
            
        } catch (ClassNotFoundException e) {
            logger.error(e);
        } catch (InstantiationException e) {
        	logger.error(e);
        } catch (IllegalAccessException e) {
        	logger.error(e);
        } 
    }
    
    /**
     * Sets a PAC proxy through hidden platform APIs reached by reflection, only when
     * VersionComparator finds the OS release at 5.0 or later; older releases are only logged and
     * the configuration is left unchanged. Reflection failures go to the caller, which marks the
     * policy's tasks failed.
     */
    private void setupProxyAutoSetting(WifiConfiguration wifiConfig, WifiProxySettings proxySet) 
                 throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, 
                 IllegalAccessException, InstantiationException, NoSuchFieldException {

    	logger.info(String.format("Setting Automatic (PAC) Proxy server=%s", proxySet.autoServerUrl));
    	String osVersion = Build.VERSION.RELEASE; // e.g. "1.6.3"
        if(VersionComparator.isGreaterOrEqual(osVersion, "5.0")) {
        	/**android 5.0 supported the new private APIs ProxySettings*/
	        Class<?> proxyInfoClass =  Class.forName("android.net.ProxyInfo");
	        Constructor<?> infoCtor = proxyInfoClass.getConstructor(String.class);
	        // ProxyInfo is built from the PAC URL string alone.
	        Object proxyInfo = infoCtor.newInstance(proxySet.autoServerUrl);
	        
	        Class<?> proxySetClass =  Class.forName("android.net.IpConfiguration$ProxySettings");
	        Field enumField = proxySetClass.getField(PAC_PROXY);
	        
	        Method getEnumMethod = wifiConfig.getClass().getMethod("getProxySettings");
			Object proxySetEnum = getEnumMethod.invoke(wifiConfig);
	        // Field.get ignores its argument for a static enum constant, so the value from
	        // getProxySettings only serves as that argument and is replaced by the PAC constant.
	        proxySetEnum = enumField.get(proxySetEnum);
	        
	        Method setEnumMethod = wifiConfig.getClass().getMethod("setProxy",proxySetClass, proxyInfoClass);
	        
	        // setProxy takes the ProxySettings value and the ProxyInfo together.
	        setEnumMethod.invoke(wifiConfig,proxySetEnum, proxyInfo);
	        
        }else{
        	logger.debug(String.format("The device's OS version is %s ,it might does not support the Auto Proxy.", osVersion)); 
        }
           		
    }
    
	/**
	 * Sets a static host and port proxy with a bypass list: 5.0 and later use ProxyInfo with
	 * setProxy, 4.0 up to before 5.0 set the older public proxySettings and linkProperties fields,
	 * and earlier releases are only logged. Reflection failures go to the caller.
	 */
	private void setupProxyManualSetting(Context context, WifiConfiguration wifiConfig, WifiProxySettings proxySet) 
		throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, 
		IllegalAccessException, InstantiationException, NoSuchFieldException {
		logger.info(String.format("Setting Manual Proxy: server=%s, port=%d, bypasses=%s",
                proxySet.hostAddress, proxySet.hostPort, proxySet.proxyBypasses));
		String osVersion = Build.VERSION.RELEASE; // e.g. "1.6.3"
		if(VersionComparator.isGreaterOrEqual(osVersion, "5.0")) {
        	/**android 5.0 supported the new private APIs ProxySettings*/
	        Class<?> proxyInfoClass =  Class.forName("android.net.ProxyInfo");
    	    // Get constructor of ProxyInfo(String, int, String)
    	    Constructor<?> infoCtor = proxyInfoClass.getConstructor(String.class, int.class, String.class);
    	    // Host, port and bypass list come straight from the policy; a port left at 0 is passed
    	    // as 0.
    	    Object proxyInfo = infoCtor.newInstance(proxySet.hostAddress, proxySet.hostPort, proxySet.proxyBypasses);
    	        	     
        	Class<?> proxySetClass =  Class.forName("android.net.IpConfiguration$ProxySettings");
    	    Field enumField = proxySetClass.getField(STATIC_PROXY);
    	    
    	    // Set ProxySettings field
    	    Method getEnumMethod = wifiConfig.getClass().getMethod("getProxySettings");
    		Object proxySetEnum = getEnumMethod.invoke(wifiConfig);
    		proxySetEnum = enumField.get(proxySetEnum);
    		
    		// Set ProxyInfo field
    		Method setEnumMethod = wifiConfig.getClass().getMethod("setProxy",proxySetClass, proxyInfoClass);
    		setEnumMethod.invoke(wifiConfig,proxySetEnum, proxyInfo);
    		
		} else if(VersionComparator.isGreaterOrEqual(osVersion, "4.0")) {
	        /**android 4.0~4.4 supported the old private APIs ProxySettings*/
	        // Get the STATIC value of the ProxySettings enum
	        Field staticProxyField =  Class.forName("android.net.wifi.WifiConfiguration$ProxySettings").getField(STATIC_PROXY);
	        // Set ProxySettings field
	        Field proxySetField =  wifiConfig.getClass().getField("proxySettings");
	        // Sets proxySettings to STATIC; the current field value only serves as the ignored
	        // argument to get on the static constant.
	        proxySetField.set(wifiConfig,staticProxyField.get(proxySetField.get(wifiConfig)));
	        Class<?> linkPropClass =  Class.forName("android.net.LinkProperties");
	        Class<?> proxyPropClass =  Class.forName("android.net.ProxyProperties");
	        // A new LinkProperties that holds only the HTTP proxy replaces the configuration's
	        // whole linkProperties field.
	        Object linkProperty = linkPropClass.newInstance();
	
	        // Get constructor of ProxyProperties(String, int, String)
	        Constructor<?> propCtor = proxyPropClass.getConstructor(String.class, int.class, String.class);
	
	        // Get setHttpProxy(ProxyProperties) method of LinkProperties 
	        Method setterMethod = linkPropClass.getMethod("setHttpProxy",proxyPropClass);
	        // Call method with new instance LinkProperties 
	        setterMethod.invoke(linkProperty, propCtor.newInstance(proxySet.hostAddress,proxySet.hostPort, proxySet.proxyBypasses));
	      
	        Field linkProField =  wifiConfig.getClass().getField("linkProperties");
	        // Set LinkProperties field
	        linkProField.set(wifiConfig,linkProperty);
		}else{
        	logger.debug(String.format("The device's OS version is %s, it does not support the Manual Proxy.", osVersion)); 
        }
		return;
	}
	
	/**
	 * Clears the proxy by setting ProxySettings to NONE, and on 4.0 up to before 5.0 also installs
	 * an empty LinkProperties; releases below 4.0 are left unchanged without a log message.
	 */
	private void setupProxyNoneSetting(WifiConfiguration wifiConfig) 
			throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException,
					InvocationTargetException, IllegalAccessException, InstantiationException {		
    	logger.info(String.format("Clearing Proxy for wifi '%s'", wifiConfig.SSID));
    	String osVersion = Build.VERSION.RELEASE;	// e.g. "1.6.3"
    	
    	if(VersionComparator.isGreaterOrEqual(osVersion, "5.0")) {
        	/**android 5.0 supported the new private APIs ProxySettings*/
			Class<?> proxySetClass =  Class.forName("android.net.IpConfiguration$ProxySettings");
	        Field enumField = proxySetClass.getField(NONE_PROXY);
	        
	        Method getEnumMethod = wifiConfig.getClass().getMethod("getProxySettings");
			Object enumInstance = getEnumMethod.invoke(wifiConfig);
	        enumInstance = enumField.get(enumInstance);
	        
	        // Only the ProxySettings value is passed here; no ProxyInfo is built.
	        Method setEnumMethod = wifiConfig.getClass().getMethod("setProxySettings",proxySetClass);
	        setEnumMethod.invoke(wifiConfig,enumInstance);
	                     
    	} else if(VersionComparator.isGreaterOrEqual(osVersion, "4.0")) {
	        /**android 4.0~4.4 supported the old private APIs ProxySettings*/
	        // Get the NONE value of the ProxySettings enum
	        Field noneProxyField =  Class.forName("android.net.wifi.WifiConfiguration$ProxySettings").getField(NONE_PROXY);
	        // Set the new proxySettings enum
	        Field proxySetField =  wifiConfig.getClass().getField("proxySettings");
	        // Same static-constant lookup as in the manual setup, here for NONE.
	        proxySetField.set(wifiConfig,noneProxyField.get(proxySetField.get(wifiConfig))); 
	
	        // Set blank or empty LinkProperties field to indicate there is no proxy
	        Class<?> linkPropClass =  Class.forName("android.net.LinkProperties");
	        Object linkProperty = linkPropClass.newInstance();
	        Field linkProField =  wifiConfig.getClass().getField("linkProperties");
	        linkProField.set(wifiConfig,linkProperty);
    	}
	}
    
    /**
     * Case-insensitive match of the phase-2 name; anything else, including NONE, yields
     * EAP_PHASE2_NONE (0). The argument must not be null, and the only caller passes only
     * non-empty values.
     */
    private int getPhase2Method(String phase2) {
    	int method = EAP_PHASE2_NONE;
    	    	
    	if (phase2.equalsIgnoreCase("GTC")){
    		method = EAP_PHASE2_GTC;
    	} else if (phase2.equalsIgnoreCase("PAP")){
    		method = EAP_PHASE2_PAP;
    	} else if (phase2.equalsIgnoreCase("MSCHAP")){
    		method = EAP_PHASE2_MSCHAP;
    	} else if (phase2.equalsIgnoreCase("MSCHAPV2")){
    		method = EAP_PHASE2_MSCHAPV2;
    	} else {
    		method = EAP_PHASE2_NONE;
    	}
    	
    	return method;
    }
    
    /**
     * Same scheme for the EAP method: PEAP 0, TLS 1, TTLS 2, PWD 3, and -1 for anything else; the
     * argument must not be null.
     */
    private int getEapMethod(String eapType) {
    	int method = EAP_NONE;
    	
    	if (eapType.equalsIgnoreCase("PEAP")){
    		method = EAP_PEAP;
    	} else if (eapType.equalsIgnoreCase("TLS")){
    		method = EAP_TLS;
    	} else if (eapType.equalsIgnoreCase("TTLS")){
    		method = EAP_TTLS;
    	} else if (eapType.equalsIgnoreCase("PWD")){
    		method = EAP_PASSWORD;
    	} else {
    		method = EAP_NONE;
    	}
    	
    	return method;
    }
    
    /**
     * Writes EAP values through the WifiConfiguration.EnterpriseField nested class; if that class
     * is absent nothing is written. Each value is written only when its string is non-empty, and
     * any exception is logged, keeping whatever was written before it.
     */
    private void setupEapByReflection(String eapAnonIdent, String phase2Auth, String eapType, String username, String password, WifiConfiguration config) {
        Class<?> enterpriseFieldClass = null;
        boolean fieldsAreNull = true;
        try
        {
            final Class<?> wifiConfigurationClass = WifiConfiguration.class;
            // getClasses lists public member classes; fieldsAreNull stays true unless
            // EnterpriseField is among them, and every later write checks it.
            for (final Class<?> clazz : wifiConfigurationClass.getClasses())
            {
                if (clazz.getName().equals(INT_ENTERPRISEFIELD_NAME))
                {
                    enterpriseFieldClass = clazz;
                    fieldsAreNull = false;
                    break;
                }
            }
            Field anonIdentField = null, userField = null, phase2Field = null, 
            		eapField = null, passwordField = null;
            
            // Picks the public fields named eap, phase2, anonymous_identity, identity and
            // password; a field stays null when the string that gates it is empty, which skips its
            // write below.
            final Field[] allFields = WifiConfiguration.class.getFields();
            for (final Field field : allFields)
            {
            	if(field.getName().equals(INT_ANONYMOUS_IDENTITY) && !(eapType.equalsIgnoreCase("")) && eapType != null) {
            		anonIdentField = field;
            	}else if (field.getName().equals(INT_EAP) && !(eapType.equalsIgnoreCase("")) && eapType != null){
            		eapField = field;
            	}else if (field.getName().equals(INT_IDENTITY) && !(username.equalsIgnoreCase("")) && username != null){
            		userField = field;
            	}else if(field.getName().equals(INT_PASSWORD) && !(password.equalsIgnoreCase("")) && password != null){
            		passwordField = field;
            	}else if(field.getName().equals(INT_PHASE2) && !(phase2Auth.equalsIgnoreCase("")) && phase2Auth != null ){
                    phase2Field = field;
                }
            }
            
            Method setValueMethod = null;
            if(!fieldsAreNull)
            {
                // The last public method named setValue on EnterpriseField is used; each write
                // reads that field's EnterpriseField instance from config and passes it the
                // string.
                final Method[] allMethods = enterpriseFieldClass.getMethods();
                for (final Method method : allMethods)
                {
                    if (method.getName().trim().equals("setValue"))
                    {
                    	setValueMethod = method;
                    }
                }
            }
            if(!fieldsAreNull && eapField != null){
            	setValueMethod.invoke(eapField.get(config),eapType.toString());
            }
            if(!fieldsAreNull && phase2Field != null){
                    // Phase 2 is written as auth= plus the upper-cased name, e.g. mschapv2 becomes
                    // auth=MSCHAPV2.
                    setValueMethod.invoke(phase2Field.get(config), PHASE2_START_WITH + phase2Auth.toUpperCase());
            }
            if(!fieldsAreNull && anonIdentField != null){
                setValueMethod.invoke(anonIdentField.get(config), eapAnonIdent);
            }
            if(!fieldsAreNull && userField != null){
                setValueMethod.invoke(userField.get(config), username);
            }
            if(!fieldsAreNull && passwordField != null){
                setValueMethod.invoke(passwordField.get(config), password);
            }
        
            // Sets adhocSSID to false and frequency to a fixed value through their public fields;
            // a failure here has its own catch, so the EAP values already written stay.
            if(!fieldsAreNull){
                try {
                    Field adhoc = WifiConfiguration.class.getField("adhocSSID");
                    Field frequency = WifiConfiguration.class.getField("frequency");
                    adhoc.setBoolean(config, false);
                    frequency.setInt(config, 2462);
                } catch (Exception e) {
                    logger.error(e);
                }
            }
            
        }catch (Exception e){
        	logger.error(e);
        }
    }
    
    /**
     * Allows only IEEE8021X and WPA_EAP key management, TKIP and CCMP pairwise ciphers, CCMP, TKIP
     * and both WEP group ciphers, over WPA and RSN; each set is cleared first so bits from an
     * earlier security type on a reused configuration do not remain.
     */
    private void prepBasicConfig4EAP(WifiConfiguration config){
        config.allowedKeyManagement.clear();
        config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
        config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
        config.allowedGroupCiphers.clear();
        config.allowedGroupCiphers.set(GroupCipher.CCMP);
        config.allowedGroupCiphers.set(GroupCipher.TKIP);
        config.allowedGroupCiphers.set(GroupCipher.WEP104);
        config.allowedGroupCiphers.set(GroupCipher.WEP40);
        config.allowedPairwiseCiphers.clear();
        config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
        config.allowedProtocols.clear();
        config.allowedProtocols.set(Protocol.WPA);
        config.allowedProtocols.set(Protocol.RSN);  
    }
    
    /**
     * Unlike prepBasicConfig4EAP, these sets are added to without being cleared first.
     */
    private void configureWpaPersonal(String wirelessPassword, WifiConfiguration configuration) {
	    configuration.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
	    configuration.allowedGroupCiphers.set(GroupCipher.TKIP);
	    configuration.allowedGroupCiphers.set(GroupCipher.CCMP);
	    configuration.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
	    configuration.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
	    configuration.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
	    configuration.allowedProtocols.set(Protocol.WPA);
	    configuration.allowedProtocols.set(Protocol.RSN);
	    
	    if ((wirelessPassword != null) && !(wirelessPassword.isEmpty())) {
	        // A string of exactly 64 hex digits is stored unquoted as a raw key; anything else is
	        // a passphrase wrapped in quotes, e.g. secret123 is stored as secret123 in double
	        // quotes. An empty key leaves preSharedKey as it was.
	        if (wirelessPassword.matches("[0-9A-Fa-f]{64}")) {
	            configuration.preSharedKey = wirelessPassword;
	        } else {
	            configuration.preSharedKey = '\"' + wirelessPassword + '\"';
	        }
	    }
	}
	
	/**
	 * WEP uses key management NONE and key slot 0; like the WPA setup, these sets are added to
	 * without being cleared.
	 */
	private void configWEP(String wirelessPassword, WifiConfiguration configuration) {
	    configuration.allowedKeyManagement.set(KeyMgmt.NONE);
	    configuration.allowedProtocols.set(Protocol.RSN);
	    configuration.allowedProtocols.set(Protocol.WPA);
	    configuration.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
	    configuration.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
	    configuration.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
	    configuration.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
	    configuration.allowedGroupCiphers.set(GroupCipher.WEP40);
	    configuration.allowedGroupCiphers.set(GroupCipher.WEP104);
	
	    if ((wirelessPassword != null) && (wirelessPassword.length() > 0)) {
	        int keyLength = wirelessPassword.length();
	
	        // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
	        if (((keyLength == 10 || keyLength == 26 || keyLength == 58)) &&
	                (wirelessPassword.matches("[0-9A-Fa-f]*"))) {
	            configuration.wepKeys[0] = wirelessPassword;
	        } else {
	            configuration.wepKeys[0] = '\"' + wirelessPassword + '\"';
	        }
	    }
	
	    // Slot 0 is selected even when no key was given, in which case wepKeys[0] keeps its
	    // earlier value.
	    configuration.wepTxKeyIndex = 0;
	}
  
    /**
     * Removes configured networks listed in the policy API's configured-SSID list that no policy
     * in the given list names, and returns true if it removed any. Networks not in that list are
     * never removed.
     */
    public boolean syncWiFiConfigurations(Context context, List<Policy> wifiPolicies, boolean removeUnconfiguredWiFi) {
	   boolean reconnect = false;
	   WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	   List<Integer> netIDsToRemove = new ArrayList<Integer>();
	   List<String> ssidsToRemove =  new ArrayList<String>();
	
	   List<String> wifiList = APIFactory.getPolicyApi().getAllConfiguredWiFi();
	   List<WifiConfiguration> wifiConList = wifiManager.getConfiguredNetworks();
	
	   // With no network list nothing can be checked, so false is returned and the caller falls
	   // back to reconnect for its overall result.
	   if (wifiConList == null) return false;
	   	   
	   WifiInfo currentWiFiConfig = wifiManager.getConnectionInfo();
	   // Ends up holding the SSIDs that will remain after removal; it decides whether the
	   // connected network may go.
	   Set<String> finalSSIDs = new HashSet<String>();
	   WifiConfiguration connectedWiFiConfig = null;
	   boolean removeNetwork = false;

       for(WifiConfiguration tmp : wifiConList) {
           if (null == tmp.SSID) { continue; }

           finalSSIDs.add(tmp.SSID);
	
           // WifiInfo.getSSID is compared with the stored quoted SSID to find the connected
           // network's configuration.
           if ( (null != currentWiFiConfig ) && tmp.SSID.equals(currentWiFiConfig.getSSID())) {
               connectedWiFiConfig = tmp;
           }
	        
	       removeNetwork = true;
	
	       if(null != wifiPolicies) {
	           String wifiSSID = null;
	           // A policy without an SSID property reuses the previous policy's SSID, so it cannot
	           // clear a match by itself; any policy naming the network, enabled or not, keeps it.
	           for(Policy refPolicy : wifiPolicies) {
	               String ssidTmp =
	                       refPolicy.getPropertyValue(POLICY_WIFI_SSID);
	               if ((null == ssidTmp) && (null != wifiSSID)) {
	                   ssidTmp = wifiSSID;
	               }
	               wifiSSID = ssidTmp;
	
	               if ((null != wifiSSID) && (tmp.SSID.equals("\"" + wifiSSID + "\""))) {
	                   removeNetwork = false;
	               }
	           }
	       }
	
	       if(removeNetwork) {
	           // Only networks that were configured from a policy get removed
	           removeNetwork = false;
	           if (wifiList != null) {
	               for(String configuredWiFiSSID : wifiList) {
	                   if(tmp.SSID.equals("\"" + configuredWiFiSSID + "\"") ) {
	                       // Network was configured by a policy that no longer exists
	                       APIFactory.getPolicyApi().removeFromConfiguredWiFi(configuredWiFiSSID);
	                       removeNetwork = true;
	                   }
	               }
	           }
	       }

           // Candidates are collected and removed after the loop, so the connected-network rule
           // can see the final set of remaining SSIDs.
           if(removeNetwork) {
               // This is a WiFi configuration that is no longer part of the policy, so remove it
               netIDsToRemove.add(tmp.networkId);
               ssidsToRemove.add(tmp.SSID);
               finalSSIDs.remove(tmp.SSID);
           }
       }
       // With removeUnconfiguredWiFi false every candidate is removed; with true, only the
       // connected network is kept, and only when no other network would remain. E.g. with three
       // networks, two of them candidates and one of those connected, the third remains, so both
       // candidates are removed.
       for( int i = 0; i < netIDsToRemove.size(); i++) {
           int netId = netIDsToRemove.get(i);
           boolean isConnectedWifi = ((null != connectedWiFiConfig) && (connectedWiFiConfig.networkId == netId));
           if(!removeUnconfiguredWiFi || !finalSSIDs.isEmpty() || !isConnectedWifi){
              logger.debug("Removing " +ssidsToRemove.get(i));
              wifiManager.removeNetwork(netId);
              reconnect=true;
           }
	   }
	   return reconnect;
   }
	

	/**
	 * Proxy values read from one policy; fields default to empty strings and port 0 so they can be
	 * stored and compared even when the policy sets none.
	 */
	private class WifiProxySettings {
	       public String proxyType = "";
	       public String hostAddress = "";
	       public int hostPort = 0;
	       public String autoServerUrl = "";
	       public String proxyUser = "";
	       public String proxyPassword = "";
	       public String proxyBypasses = "";
	       
	       public WifiProxySettings() {
	       }
	       
	
	       /**
	        * Sets all seven values at once; arguments are assigned as given, nulls included.
	        */
	       public WifiProxySettings(String type, String address, int port, 
	               String url, String user, String password, String bypass) {
	           proxyType = type;
	           hostAddress = address;
	           hostPort = port;
	           autoServerUrl = url;
	           proxyUser = user;
	           proxyPassword = password;
	           proxyBypasses = bypass;
	       }
	   }
    
}
