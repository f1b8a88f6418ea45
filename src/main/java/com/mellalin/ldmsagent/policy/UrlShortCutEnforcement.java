/*
 * Turns URL shortcut policies into home-screen shortcuts by broadcasting the launcher's install
 * and uninstall shortcut actions. enforcePolicy walks the stored shortcut policies and calls
 * setShortCut for each enabled one that has a URL. unEnforcePolicy rebuilds the same name and
 * target intent so the launcher can match and remove the shortcut.
 */
package com.mellalin.ldmsagent.policy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.utils.Logger;

public class UrlShortCutEnforcement {
    private static Logger logger = Logger.getLogger(UrlShortCutEnforcement.class);

    /**
     * Skips disabled policies and those without a URL; a missing label is passed on as null.
     */
    public void enforcePolicy(Context mContext) {
        for (Policy policy : APIFactory.getPolicyApi().getUrlShortCutPolicies()) {
            logger.info("Enforcing Url Policy");
            if (!policy.isEnabled()) {
                continue;
            }
            String url = policy.getPropertyValue("policy.webclip.url");
            if (url == null) {
                continue;
            }
            String label = policy.getPropertyValue("policy.webclip.label");
            if (label == null) {
                label = null;
            }
            if (url.indexOf("http") == -1) {
                url = "http://" + url;
            }
            setShortCut(mContext, url, label);
        }
    }

    public void unEnforcePolicy(Policy policy) {
        logger.info("Unenforcing Url Policy");
        String url = policy.getPropertyValue("policy.webclip.url");
        if (url == null) {
            return;
        }
        // Uses the same normalization as enforcePolicy so the target intent matches the one that
        // was installed.
        if (url.indexOf("http") == -1) {
            url = "http://" + url;
        }
        String label = policy.getPropertyValue("policy.webclip.label");
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        LDMSAgent.appContext.sendBroadcast(intent);
    }

    public void setShortCut(Context mContext, String url, String label) {
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        intent.putExtra(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        LDMSAgent.appContext, LDMSAgent.getNotificationIcon()));
        // Asks the launcher not to create a second shortcut with the same name and target.
        intent.putExtra("duplicate", false);
        LDMSAgent.appContext.sendBroadcast(intent);
    }

}
