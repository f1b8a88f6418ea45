package com.mellalin.ldmsagent.policy.interfaces;

import android.content.Context;

import com.mellalin.ldmsagent.beans.Policy;

public interface IPolicyEnforcement {

    /**
     * Enforce the policy.
     * @param context the context to enforce the policy with
     */
    public void enforcePolicy(Context context);

    public void unEnforcePolicy(Policy policy);
}
