/*
 * Exposes the agent's stored policies and configured Wi-Fi names through IPolicyAPI, handing all
 * storage to PropertyStore. Most lookups read every stored policy and pick those whose description
 * equals a fixed type string, returning either one policy or a list. The Wi-Fi and content link
 * lookups instead pass their type string to PropertyStore.getPolicies. initialize seeds a default
 * Client Behavior policy when none is stored, so later reads of that policy find one.
 */
package com.mellalin.ldmsagent.api;

import com.mellalin.ldmsagent.api.interfaces.IPolicyAPI;
import com.mellalin.ldmsagent.beans.AndroidPolicies;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

import java.util.ArrayList;
import java.util.List;

public class PolicyAPI implements IPolicyAPI
{
	private static Logger logger = Logger.getLogger (PolicyAPI.class);
    private static final Integer DEFAULT_ID = 1;

	@Override
	public void initialize() {
		Policy p = getClientBehaviorPolicy();
		if (p == null) {
			//create the policy
			p = new Policy();
			p.setDescription("Client Behavior");
			p.setName("Default");
			// All values are stored as strings: the connect interval is 180, the query period 60,
			// and both blackout bounds -1.
			p.getProperties().put("policy.client.connect", "180");
			p.getProperties().put("policy.client.blackout.start", "-1");
			p.getProperties().put("policy.client.blackout.end", "-1");
			p.getProperties().put("policy.client.query.period", "60");
			p.getProperties().put ("policy.client.location.method", "best");
			p.getProperties().put ("policy.client.secure.mail","false");
			p.getProperties().put ("policy.client.secure.contacts","false");
			
			// Saved only when no Client Behavior policy was found, so an existing one is left
			// unchanged.
			PropertyStore.save (p);
		}
	}
    
    @Override
    public List<Policy> getAllPolicies()
    {
		return PropertyStore.getAllPolicies();
    }

    @Override
    public Boolean updatePolicy (AndroidPolicies policies, List<String> configuredSsids)
    {
    	// Stored policies are cleansed before the new set and the configured SSID list are
    	// written. The result is true in every case.
    	PropertyStore.cleansePolicies();
    	PropertyStore.setPolicies (policies, configuredSsids);
        return true;
    }

	@Override
	public boolean updateProperty(String section, String paramName,
			String paramValue) {
		// Differs from overwriteProperty only in the final flag passed to
		// PropertyStore.setProperty: false here, true there.
		return PropertyStore.setProperty (section, paramName, paramValue, false);
	}

	@Override
	public boolean overwriteProperty(String section, String paramName,
			String paramValue) {
		return PropertyStore.setProperty (section, paramName, paramValue, true);
	}

	@Override
	public Policy getClientBehaviorPolicy() {
		List<Policy> storedPolicies = PropertyStore.getAllPolicies();
		Policy matchingPolicy = null;
		
		// A null result from the store gives a null policy.
		if (storedPolicies == null)
			return null;
			
		// There is no break, so when several policies share the description, the last one in the
		// list is returned. The single-policy lookups below return the first match instead.
		for (Policy policy : storedPolicies) {
			if (policy.getDescription().equals("Client Behavior")) {
				matchingPolicy = policy;
			}
		}
		return matchingPolicy;
	}

	@Override
	public Policy getApplicationRestrictionPolicy() {
		List<Policy> storedPolicies = PropertyStore.getAllPolicies();
		Policy matchingPolicy = null;
		
		// Stops at the first policy with this description and returns null when none matches.
		for (Policy policy : storedPolicies) {
			if (policy.getDescription().equals("Application Restrictions")) {
				matchingPolicy = policy;
				break;
			}
		}
		return matchingPolicy;
	}

	@Override
	public Policy getEmailForWorkPolicy() {
		List<Policy> storedPolicies = PropertyStore.getAllPolicies();
		Policy matchingPolicy = null;
		
		for (Policy policy : storedPolicies) {
			if (policy.getDescription().equals("Email For Work")) {
				matchingPolicy = policy;
				break;
			}
		}
		return matchingPolicy;
	}

	@Override
	public Policy getCarrierPlanPolicy() {
		List<Policy> storedPolicies = PropertyStore.getAllPolicies();
		Policy matchingPolicy = null;
		
		for (Policy policy : storedPolicies) {
			if (policy.getDescription().equals("Wireless Carrier Plan")) {
				matchingPolicy = policy;
				break;
			}
		}
		return matchingPolicy;
	}

	@Override
	public List<Policy> getVPNPolicies() {
		List<Policy> storedPolicies = PropertyStore.getAllPolicies();
		
		List<Policy> matchingPolicies = new ArrayList<Policy>();
		
		for (Policy policy : storedPolicies) {
			// Collects every policy of any of the three VPN types in list order. An empty list
			// means none are stored.
			if (policy.getDescription().equals("VPN")
					|| policy.getDescription().equals("VPN PPP")
					|| policy.getDescription().equals("VPN IPSec")) {
				matchingPolicies.add(policy);
			}
		}
		return matchingPolicies;
	}

	@Override
	public List<Policy> getWifiPolicies() {
		// The type string is passed to PropertyStore, which does the selection, unlike the loops
		// here.
		return PropertyStore.getPolicies("WPA/WPA2 Enterprise");
	}

	@Override
	public List<Policy> getUrlShortCutPolicies() {
		return PropertyStore.getPolicies ("Content Link");
	}

	@Override
	public List<Policy> getSoftwarePolicies() {
		List<Policy> storedPolicies = PropertyStore.getAllPolicies();
		List<Policy> matchingPolicies = new ArrayList<Policy>();
		
		for (Policy policy : storedPolicies) {
			// Returns all Software policies, possibly an empty list.
			if (policy.getDescription().equals("Software")) {
				matchingPolicies.add(policy);
			}
		}
		return matchingPolicies;
	}

	@Override
	public Policy getPopEmailPolicy() {
		List<Policy> storedPolicies = PropertyStore.getAllPolicies();
		Policy matchingPolicy = null;
		
		for (Policy policy : storedPolicies) {
			if (policy.getDescription().equals("POP3 / IMAP")) {
				matchingPolicy = policy;
				break;
			}
		}
		return matchingPolicy;
	}

	@Override
	public Policy getExchangeEmailPolicy() {
		List<Policy> storedPolicies = PropertyStore.getAllPolicies();
		Policy matchingPolicy = null;
		
		for (Policy policy : storedPolicies) {
			// Returns the first Exchange Account policy, while getExchangePolicies below returns
			// all of them.
			if (policy.getDescription().equals("Exchange Account")) {
				matchingPolicy = policy;
				break;
			}
		}
		return matchingPolicy;
	}

	@Override
	public List<Policy> getExchangePolicies() {
		List<Policy> storedPolicies = PropertyStore.getAllPolicies();
		
		List<Policy> matchingPolicies = new ArrayList<Policy>();
		for (Policy policy : storedPolicies) {
			if (policy.getDescription().equals("Exchange Account")) {
				matchingPolicies.add(policy);
			}
		}
		return matchingPolicies;
	}

	@Override
	public Policy getPasscodePolicy() {
		List<Policy> storedPolicies = PropertyStore.getAllPolicies();
		Policy matchingPolicy = null;
		
		for (Policy policy : storedPolicies) {
			if (policy.getDescription().equals("Passcode Policy")) {
				matchingPolicy = policy;
				break;
			}
		}
		return matchingPolicy;
	}

	@Override
	public List<String> getAllConfiguredWiFi()
	{
		// Configured Wi-Fi entries are kept as names in PropertyStore. The add and remove methods
		// return PropertyStore's result flag.
		return PropertyStore.getAllNames();
	}

	@Override
	public boolean addToConfiguredWiFi(String entry) 
	{
		return PropertyStore.setName (entry);
	}

	@Override
	public boolean removeFromConfiguredWiFi(String entry) 
	{
		return PropertyStore.deleteName (entry);
	}

	@Override
	public List<Policy> getNetworkRestrictionsPolicies() 
	{
		List<Policy> storedPolicies = PropertyStore.getAllPolicies();
		List<Policy> matchingPolicies = new ArrayList<Policy>();
		for (Policy policy : storedPolicies) {
			// Collects every Network Restrictions policy and returns an empty list when none
			// exist.
			if (policy.getDescription().equals("Network Restrictions")) {
				matchingPolicies.add(policy);
			}
		}
		return matchingPolicies;
	}
}
