/*
 * Fetches the VPN policies from the policy API and walks each one, skipping any that is disabled
 * or has no "policy.vpn.name" property. For the rest it reads the type and override properties
 * into locals. A null list from the API means no policy is visited.
 */
package com.mellalin.ldmsagent.policy;

import android.content.Context;

import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.Policy;

import java.util.List;

public class VPNPolicyEnforcement {
    public void EnforcePolicy(Context context) {
        List<Policy> list = APIFactory.getPolicyApi().getVPNPolicies();
        if (list != null) {
            for (Policy policy : list) {
                if (!policy.isEnabled())
                    continue;
                String name = null;
                String vpnName = policy.getPropertyValue("policy.vpn.name");
                if (vpnName != null) {
                    name = vpnName;
                }
                // name stays null when the name property is absent, so such a policy is passed
                // over before its other properties are read.
                if (name == null)
                    continue;
                String type = policy.getPropertyValue("policy.vpn.type");
                String override = policy.getPropertyValue("policy.vpn.override");
                boolean vpnOverrideFlag = false;
                if (override != null) {
                    // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1"
                    // leave the flag false.
                    vpnOverrideFlag = Boolean.valueOf(override).booleanValue();
                }
            }
        }

    }
}
