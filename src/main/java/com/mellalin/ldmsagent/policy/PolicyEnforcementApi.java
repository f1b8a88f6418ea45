/*
 * Runs one pass of policy enforcement and collects a per-task status map from each policy family.
 * When a context is set, passcode policies run first. Then either the application-restrictions
 * handler runs, for a standard agent, or the device-owner restriction and work email handlers run,
 * for a device or profile owner. Software and WiFi enforcement follow inside a lock on the class:
 * software downloads run on their own threads and count a shared latch, and WiFi setup starts only
 * after that latch is released. initialize must be called first, because without a context the
 * enforcement calls skip their work.
 */
package com.mellalin.ldmsagent.policy;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.beans.PoliciesEnforcementResult;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.policy.interfaces.IPolicyEnforcementApi;
import com.mellalin.ldmsagent.utils.AgentShared;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.SyncCountLatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PolicyEnforcementApi implements IPolicyEnforcementApi {
	private static Logger logger = Logger.getLogger(PolicyEnforcementApi.class);

	/**
	 * Set only by initialize; enforcePolicies and enforcePasscodePolicies do nothing while it is
	 * null, so the result stays empty.
	 */
	private Context mContext = null;

	public void initialize(Context context) {
		mContext = context;
	}

	/**
	 * The returned task map is built only through mergeTaskStatuses, so a task that any handler
	 * reports as failed stays failed. wifiChanged starts false and becomes true only when the WiFi
	 * step reports a change.
	 */
	public PoliciesEnforcementResult enforcePolicies() {
		HashMap<Integer, Integer> taskStats = new HashMap<>();
		PoliciesEnforcementResult result = new PoliciesEnforcementResult(taskStats, false);
		if (mContext != null) {
			HashMap<Integer, Integer> stats = enforcePasscodePolicies();
			mergeTaskStatuses(taskStats, stats);

			boolean do_app = false;
			boolean po_app = false;
			DevicePolicyManager dpm = (DevicePolicyManager) LDMSAgent.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

			// Before Lollipop both flags stay false, so the standard-agent branch below is taken.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				do_app = dpm.isDeviceOwnerApp("com.mellalin.ldmsagent");
				po_app = dpm.isProfileOwnerApp("com.mellalin.ldmsagent");
			}

			if(!po_app && !do_app) {
				logger.debug("We would have processed email and DO restrictions polices, except this is a standard agent");
				stats = ApplicationRestrictionsPolicyEnforcement.EnforcePolicy(mContext);
				mergeTaskStatuses(taskStats, stats);
			} else {
				logger.debug("Going to do email and DO restrictions policies");
				stats = DeviceOwnerRestrictionsPolicyEnforcement.EnforcePolicy(mContext);
				mergeTaskStatuses(taskStats, stats);
				stats = EmailForWorkPolicyEnforcement.EnforcePolicy(mContext);
				mergeTaskStatuses(taskStats, stats);
			}

			// Marked as succeeded before any download starts; a download thread that uses up its
			// retries sets it back to "0".
			PropertyStore.setItem("Apply.Software.Status","1");
			// Locking on the class rather than the instance keeps two concurrent passes, even from
			// different instances, from interleaving their software and WiFi steps.
			synchronized (PolicyEnforcementApi.class) {
				/*
				 Software installation and WiFi configuration are serialized:
				 the WiFi policies are applied only after all software downloads
				 started here have completed.
				 */
				SyncCountLatch latch = new SyncCountLatch();
				stats = SoftwarePolicyEnforcement.enforcePolicy(mContext, latch);
				mergeTaskStatuses(taskStats, stats);
				logger.debug("Waiting for software policy enforce complete.");
				// Blocks until every download thread that counted up on this latch has counted
				// down in its finally block.
				latch.await();
				logger.debug("Starting enforce wifi policy.");
				PoliciesEnforcementResult enforcePoliciesStatus = enforceWiFiPolicies();
				mergeTaskStatuses(taskStats, enforcePoliciesStatus.taskStatuses);
				if (enforcePoliciesStatus.wifiChanged) {
					result.wifiChanged = true;
				}
			}
		}
		return result;
	}

	/**
	 * A key missing from taskStats is added, and a failed status always overwrites. Any other
	 * status never replaces an existing entry. Example: taskStats {7=success} merged with
	 * {7=failed, 8=success} gives {7=failed, 8=success}. Merging {7=success} into {7=failed}
	 * leaves 7 failed. Null or empty stats change nothing.
	 */
	public static void mergeTaskStatuses(HashMap<Integer, Integer> taskStats,
			HashMap<Integer, Integer> stats) {
		if (stats != null && !stats.isEmpty()) {
			Set<Map.Entry<Integer, Integer>> entries = stats.entrySet();
			for (Map.Entry<Integer, Integer> entry : entries) {
				if (entry.getValue().equals(Policy.TASK_STATUS_FAILED)
						|| !taskStats.containsKey(entry.getKey())) {
					taskStats.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Returns null when there is no context; mergeTaskStatuses accepts null.
	 */
	public HashMap<Integer, Integer> enforcePasscodePolicies() {
		HashMap<Integer, Integer> taskStats = null;
		if (mContext != null) {
			taskStats = PasscodePolicyEnforcement.EnforcePolicy(mContext);
		}
		return taskStats;
	}

	/**
	 * Reports true whenever it cannot check: no context, a description other than "Software", or
	 * no package id. Otherwise it matches the package id against installed package names, ignoring
	 * case.
	 */
	public boolean isSoftwareInstalled(Policy policy) {
		if (mContext == null
				|| !policy.getDescription().equals("Software")) {
			logger.debug("Problem finding installed software; No context or wrong policy type: " + policy.getDescription());
			return true;
		}
		PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		String packageId = policy
				.getPropertyValue(SoftwarePolicyEnforcement.PACKAGE_ID);
		if (packageId == null) {
			logger.debug("Problem finding installed software; No context or wrong policy type: " + policy.getDescription());
			return true;
		}
		for (PackageInfo packageInfo : packages) {
			if (packageInfo.applicationInfo.packageName
					.equalsIgnoreCase(packageId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches on the policy description. "Content Link" is compared ignoring case and the rest
	 * exactly; an unmatched description does nothing. Application Restrictions are removed through
	 * all three restriction handlers whatever the owner mode.
	 */
	public void unEnforcePolicy(Policy policy) {
        String desc = policy.getDescription();
        if (desc.equalsIgnoreCase("Content Link")) {
            UrlShortCutEnforcement urlShortCut = new UrlShortCutEnforcement();
            urlShortCut.unEnforcePolicy(policy);
        } else if (desc.equals("Application Restrictions")) {
            ApplicationRestrictionsPolicyEnforcement.unEnforcePolicy(policy);
            ApplicationRestrictionSAFEpolicyEnforcement.unEnforcePolicy(policy,
                    mContext);
            DeviceOwnerRestrictionsPolicyEnforcement.unEnforcePolicy(policy);
        } else if (desc.equals("Software")) {
            SoftwarePolicyEnforcement.unEnforcePolicy(policy, mContext);
        } else if (desc.equals("Exchange Account")) {
            ExchangeAccountEnforcement.unEnforcePolicy(policy, mContext);
        }
		else if (desc.equals("Email For Work")) {
			// The email policy is removed only when the agent runs in work mode; otherwise the
			// call is just logged.
			if(AgentShared.isAndroidForWork()) {
				logger.debug("Unenforcing email policy");
				EmailForWorkPolicyEnforcement.unEnforcePolicy(policy, mContext);
			}
			else
				logger.debug("We would have unenforced email policy, but this is a standard agent");
		}
    }

	/**
	 * Uses a new WiFiPolicyEnforcement on each call, so no WiFi state is kept on this object
	 * between calls.
	 */
	public PoliciesEnforcementResult enforceWiFiPolicies() {
		WiFiPolicyEnforcement wfpe = new WiFiPolicyEnforcement();
		return wfpe.enforceStoredPolicies(mContext);
	}

	/**
	 * Static and independent of initialize: it syncs WiFi configurations with a null policy set
	 * using the given context.
	 */
	public static void removeWifiPolicies(Context context) {
		WiFiPolicyEnforcement wfpe = new WiFiPolicyEnforcement();
		wfpe.syncWiFiConfigurations(context, null, false);
	}

}
