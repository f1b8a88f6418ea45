package com.mellalin.ldmsagent.policy.interfaces;

import android.content.Context;

import com.mellalin.ldmsagent.beans.PoliciesEnforcementResult;
import com.mellalin.ldmsagent.beans.Policy;

import java.util.HashMap;

public interface IPolicyEnforcementApi {

    public void initialize(Context context);

    /**
     * Apply policies to the device
     */
    public PoliciesEnforcementResult enforcePolicies();

    /**
     * Apply WiFi Polices to the device
     */
    public PoliciesEnforcementResult enforceWiFiPolicies();

    public void unEnforcePolicy(Policy policy);

    public HashMap<Integer, Integer> enforcePasscodePolicies();

    /**
     * Check whether the software of the policy is installed in the device.
     * @param policy the policy to check
     */
    public boolean isSoftwareInstalled(Policy policy);
}
