/*
 * Declares the device policy contract. It holds the property keys for the carrier plan and client
 * behavior policies, and the operations to initialize policies, apply a server policy set along
 * with the list of configured Wi-Fi SSIDs, edit single properties and fetch policies by type. A
 * Policy's property map is looked up by these keys.
 */
package com.mellalin.ldmsagent.api.interfaces;

import com.mellalin.ldmsagent.beans.AndroidPolicies;
import com.mellalin.ldmsagent.beans.Policy;

import java.util.List;

/**
 * Manages policies on the device
 * 
 *
 */
public abstract interface IPolicyAPI {
    // property constants
    public static final String PROP_CARRIER_PLAN_QUERY_PERIOD = "policy.carrier.plan.query.period";
    /**
     * PlanInformation.create looks up the voice, text, data and reset day keys, plus the query
     * period key above, in a carrier plan policy's properties.
     */
    public static final String PROP_CARRIER_PLAN_MAX_VOICE = "policy.carrier.plan.voice.max";
    public static final String PROP_CARRIER_PLAN_MAX_TEXT = "policy.carrier.plan.text.max";
    public static final String PROP_CARRIER_PLAN_MAX_DATA = "policy.carrier.plan.data.max";
    public static final String PROP_CARRIER_PLAN_RESET_MONTHLY = "policy.carrier.plan.reset.monthly";
    public static final String PROP_CARRIER_PLAN_RESET_DAY = "policy.carrier.plan.reset.day";

    public static final String PROP_CLIENT_CONNECT = "policy.client.connect";

    /**
     * The query period, blackout, location and secure keys use the same strings as the matching
     * Policy.Name constants, so either set of constants finds the same property.
     */
    public static final String PROP_CLIENT_QUERY_PERIOD = "policy.client.query.period";
    public static final String PROP_CLIENT_BLACKOUT_START = "policy.client.blackout.start";
    public static final String PROP_CLIENT_BLACKOUT_END = "policy.client.blackout.end";
    public static final String PROP_CLIENT_LOCATE_METHOD = "policy.client.location.method";
    public static final String PROP_CLIENT_SECURE_PATH = "policy.client.secure.dir";
    public static final String PROP_CLIENT_SECURE_MAIL = "policy.client.secure.mail";
    public static final String PROP_CLIENT_SECURE_CONTACTS = "policy.client.secure.contacts";

    // Initializes most recent policies on the device
    public void initialize();

    // Sends updates policies out to the device
    public Boolean updatePolicy(AndroidPolicies policies, List<String> configuredSsids);

    // Updates a property within a given policy
    public boolean updateProperty(String policyName, String propertyName, String propertyValue);

    public boolean overwriteProperty(String policyName, String propertyName, String propertyValue);

    // Returns all policies
    public List<Policy> getAllPolicies();

    /**
     * Getters return a list for policy kinds that can have several entries, and a single Policy
     * for kinds that appear once.
     */
    public List<Policy> getWifiPolicies();

    public List<Policy> getVPNPolicies();

    public List<Policy> getSoftwarePolicies();

    public List<Policy> getNetworkRestrictionsPolicies();

    public List<Policy> getExchangePolicies();

    public Policy getPopEmailPolicy();

    public Policy getPasscodePolicy();

    public Policy getCarrierPlanPolicy();

    public Policy getClientBehaviorPolicy();

    public List<Policy> getUrlShortCutPolicies();

    public Policy getEmailForWorkPolicy();

    public Policy getExchangeEmailPolicy();

    public Policy getApplicationRestrictionPolicy();

    public List<String> getAllConfiguredWiFi();

    public boolean addToConfiguredWiFi(String ssid);

    public boolean removeFromConfiguredWiFi(String ssid);
}
