/*
 * Holds one lazily created instance of each agent API in static fields and hands the same instance
 * out on every later call. The resource usage monitor depends on the other two. Building it reads
 * plan information from the tracker store and, when none is stored, derives it from the carrier
 * plan policy and saves it back before using its query period and reset day.
 */
package com.mellalin.ldmsagent.api;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.api.interfaces.IPolicyAPI;
import com.mellalin.ldmsagent.api.interfaces.IResourceUsageMonitorAPI;
import com.mellalin.ldmsagent.api.interfaces.IResourceUsageTrackerStoreAPI;
import com.mellalin.ldmsagent.beans.PlanInformation;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.policy.PolicyEnforcementApi;
import com.mellalin.ldmsagent.policy.interfaces.IPolicyEnforcementApi;

public class APIFactory
{
    private static IResourceUsageTrackerStoreAPI resourceUsageTrackerStoreApi;
    private static IResourceUsageMonitorAPI resourceUsageMonitorApi;
    private static IPolicyAPI policyApi;
    private static IPolicyEnforcementApi policyEnforcementApi;
    
    public static IResourceUsageTrackerStoreAPI getResourceUsageTrackerStoreAPI()
    {
    	if (resourceUsageTrackerStoreApi == null )
    	{
	    	// Initialize runs once, right after creation, with the application context. Later
	    	// calls reuse the initialized instance.
	    	resourceUsageTrackerStoreApi = new ResourceUsageTrackerStoreAPI();
	    	((ResourceUsageTrackerStoreAPI)resourceUsageTrackerStoreApi).initialize (LDMSAgent.appContext);
    	}
        return resourceUsageTrackerStoreApi;
    }
    
    public static IResourceUsageMonitorAPI getResourceUsageMonitorAPI()
    {
    	if (resourceUsageMonitorApi == null )
    	{
    		PlanInformation pi = APIFactory.getResourceUsageTrackerStoreAPI().getPlanInformation();
    		// With nothing stored, the carrier plan policy supplies the plan values, or a default
    		// PlanInformation is used when that policy is absent. Either result is saved, so the
    		// next lookup finds it in the store.
    		if (pi == null )
    		{
    			// No stored plan information. Build it from the carrier plan policy or defaults and save it.
    			Policy planPolicy = APIFactory.getPolicyApi().getCarrierPlanPolicy();
    			pi = (planPolicy != null ? PlanInformation.create (planPolicy) : new PlanInformation());
    			APIFactory.getResourceUsageTrackerStoreAPI().setPlanInformation (pi);
    		}
    		// If no plan information is available, the field stays null, null is returned, and the
    		// next call tries again.
    		if ( pi != null )
    		{
    			resourceUsageMonitorApi = new ResourceUsageMonitorAPI (
        			pi.getQueryPeriodMinutes(),
        			pi.getResetDay(),
        			LDMSAgent.appContext );
    		}
    	}
        return resourceUsageMonitorApi;
    }
    
    public static IPolicyAPI getPolicyApi()
    {
    	if (policyApi == null )
    	{
    		policyApi = new PolicyAPI();
    	}
    	return policyApi;
    }

    public static IPolicyEnforcementApi getPolicyEnforcementApi()
    {
    	if ( policyEnforcementApi == null )
    	{
    		policyEnforcementApi = new PolicyEnforcementApi();
    	}
    	return policyEnforcementApi;
    }
}
