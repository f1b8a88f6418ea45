/*
 * Represents one named policy as a GUID, name, description, revision and a string-to-string
 * property map, along with constants for built-in policy names, task statuses, property keys and
 * property values. Property lookups tolerate a null map by returning null or zero. isEnabled
 * treats a missing Enabled key as enabled. Equality compares name, description and property
 * contents but ignores GUID and revision.
 */
package com.mellalin.ldmsagent.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A container for a generic policy and related properties.
 * 
 */
public class Policy 
{
	/**
	 * Builtin policy names
	 */
	public static final String	POP_MAIL			= "POP3 / IMAP";
	public static final String	EXCHANGE_MAIL		= "Exchange Account";
	public static final String	PASSCODE			= "Passcode Policy";
	public static final String	CARRIER_PLAN		= "Wireless Carrier Plan";
	public static final String	CLIENT_BEHAVIOR	= "Client Behavior";
	
	public static final String	WIFI				= "WPA/WPA2 Enterprise";
	public static final String	WEBCLIP_URL		= "Content Link";
	public static final String	VPN				= "VPN";
	public static final String	VPN_PPP			= "VPN PPP";
	public static final String	VPN_IPSEC			= "VPN IPSec";
	public static final String	SOFTWARE			= "Software";
	public static final String	NET_RESTRICTIONS	= "Network Restrictions";
	public static final String EMAIL_FOR_WORK = "Email For Work";
	public static final String	APP_RESTRICTIONS	= "Application Restrictions";
	/**
	 * Integer constants for policy task states.
	 */
	public static final Integer	TASK_STATUS_SUCCESS	= 2;
	public static final Integer	TASK_STATUS_FAILED	= 3;

	
	private String				guid, name, description;
	private HashMap<String, String> properties;
	private int					revision;
	
	/**
	 * Fills every field with empty strings, an empty map and revision 0, so equals and the getters
	 * see no null from this constructor.
	 */
	public Policy() 
	{ 
		this.guid = "";
		this.name = "";
		this.description = "";
		this.properties = new HashMap<String, String>();
		this.revision = 0;
	}
	
	/**
	 * Stores the given map by reference without copying, so later changes to the caller's map show
	 * up in the policy; a null map is accepted and handled by the property accessors.
	 */
	public Policy(String guid, String name, String description, int revision, HashMap<String, String> properties) 
	{ 
		this.guid = guid; 
		this.name = name; 
		this.description = description; 
		this.properties = properties;
		this.revision = revision;
	}

	public HashMap<String, String> getProperties() { return this.properties; }
	public void setProperties(HashMap<String, String> value) { this.properties = value; }
	
	/**
	 * Only an explicit Enabled value of "false" in any letter case, or "0", disables the policy. A
	 * null map, a missing key or any other value, such as "no", counts as enabled.
	 */
	public boolean isEnabled() {
	    if (properties == null)
            return true;
        if (!properties.containsKey(Name.ENABLED))
            return true;
        String str = properties.get(Name.ENABLED);
        if (str.equalsIgnoreCase("false") || str.equals("0"))
            return false;
        return true;
	}
	
	public int			getRevision() 				{ return this.revision; }
	public void			setRevision(int value) 		{ this.revision = value; }
	public String		getGuid()					{ return guid; }
	public void			setGuid(String guid)		{ this.guid = guid; }
	public String		getName()					{ return this.name; }
	public void			setName(String value) 		{ this.name = value; }
	public String		getDescription() 			{ return this.description; }
	public void			setDescription(String value){ this.description = value; }
	
	  @Override
	    public boolean equals(Object object)
	    {
	        // Two policies are equal when name, description and property count match and every
	        // local value equals the other's value for the same key. For example, two policies
	        // with {A=1} match whatever their GUIDs or revisions.
	        if (object instanceof Policy)
	        {
	            Policy policyObj = (Policy) object;
	            if (this.name.equals(policyObj.getName()) == false)
	            {
	                return false;
	            }
	            else if (this.description.equals(policyObj.getDescription()) == false)
	            {
	                return false;
	            }
	            else if (this.properties.size() != policyObj.getPropertyCount())
	            {
	                return false;
	            }
	            else
	            {
	                for (Map.Entry<String, String> entry : this.properties.entrySet())
	                {
	                    if (entry.getValue().equals(policyObj.getPropertyValue(entry.getKey())) == false)
	                        return false;
	                }
	                return true;
	            }
	        }
	        else
	        {
	            return false;
	        }
	    }
	
	public int getPropertyCount()
	{
		// Returns 0 for a null map so callers such as equals can compare counts without their own
		// null check.
		if (properties == null)
			return 0;
		return properties.size();
	}
	
	/**
	 * Returns null both when the map is null and when the key is absent, so callers cannot tell
	 * the two cases apart.
	 */
	public String getPropertyValue(String name)
	{
		String propVal = null;
		if (this.properties != null)
		{
			propVal = this.properties.get(name);
		}
		return propVal;
	}
	/**
     * The policy properties as returned in the HashMap<String, String> of the Policy class.
     * 
     *
     */
    public interface Name
    {
        /**
         * Enabled is the key isEnabled reads; the query period, blackout, location and secure keys
         * match the strings of the corresponding IPolicyAPI constants.
         */
        public static final String ENABLED = "Enabled";
        public static final String CLIENT_QUERY_PERIOD = "policy.client.query.period";
        public static final String BLACKOUT_START = "policy.client.blackout.start";
        public static final String BLACKOUT_END = "policy.client.blackout.end";
        public static final String LOCATION_METHOD = "policy.client.location.method";
        public static final String SAFE_LICENCE_CODE = "SafeErrorCode";
        public static final String SAFE_LICENCE =            "SafeEnabled";
        public static final String EMAIL_HOST =              "policy.email.exchange.host";
        public static final String	APP_URL =			"policy.software.app.url";
        public static final String ENFORCED =                "prop.enforced";
        public static final String CLIENT_CONNECT_PERIOD =   "policy.client.connect.period";
        public static final String TASK_ID_LIST =            "policy.taskIdList";
        public static final String SECURE_DIR =              "policy.client.secure.dir";
        public static final String SECURE_MAIL =             "policy.client.secure.mail";
        public static final String SECURE_CONTACTS =         "policy.client.secure.contacts";
        public static final String WIFI_CREDS_STATE =        "prop.wifi.creds.state";
        public static final String WIFI_CREDS_UPGRADE =      "prop.wifi.creds.upgrade";
        public static final String WIFI_SSID =               "policy.wifi.ssid";
        public static final String WIFI_USERNAME =           "policy.wifi.username";
        public static final String WIFI_USERSET_USERNAME =   "policy.wifi.userset.username";
        public static final String WIFI_USERSET_PASSWORD =   "policy.wifi.userset.password";
        public static final String WIFI_PASSWORD =           "policy.wifi.password";
        
    }
    
    /**
     * The possible property values.
     * 
     *
     */
    public interface Value
    {
        public static final String EAP_CRED_PROMPT_NONE = "prompt.none";
        public static final String EAP_CRED_PROMPT_REQUIRED_BOTH = "prompt.required.both";
        public static final String EAP_CRED_PROMPT_USE_NEW_UN_AND_PW = "prompt.use.new.un.and.pw";
        public static final String EAP_CRED_PROMPT_REQUIRED_UN_PREFILL = "prompt.required.un.prefill";
    }
}
