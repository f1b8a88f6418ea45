/*
 * Checks PropertyStore's per-policy values after policies arrive through the policy API's
 * updatePolicy. One test checks how setProperty reports whether it changed a value. The other
 * checks which stored values survive when a policy comes again at a new revision. Values are keyed
 * by property name and policy id, here wifi-1 and sw-1.
 */
package com.mellalin.ldmsagent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.AndroidPolicies;
import com.mellalin.ldmsagent.beans.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PropertyStoreTest {

    @Test
    public void setPropertyUpdatesAStoredValueOnlyWhenItChangesOrIsForced() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("policy.wifi.ssid", "Office");
        AndroidPolicies received = new AndroidPolicies();
        received.policies = new ArrayList<>(Collections.singletonList(new Policy("wifi-1", "Office", "WPA/WPA2 Enterprise", 1, properties)));
        APIFactory.getPolicyApi().updatePolicy(received, new ArrayList<String>());
        // A newly received policy already has prop.enforced stored as the string "false".
        assertEquals("false", PropertyStore.getPropertyValue("prop.enforced", "wifi-1"));

        // setProperty returns true when it writes a new value, false when the value is unchanged
        // and not forced, and true when forced even though the value is unchanged.
        assertTrue(PropertyStore.setProperty("prop.enforced", "true", "wifi-1", false));
        assertEquals("true", PropertyStore.getPropertyValue("prop.enforced", "wifi-1"));
        assertFalse(PropertyStore.setProperty("prop.enforced", "true", "wifi-1", false));
        assertTrue(PropertyStore.setProperty("prop.enforced", "true", "wifi-1", true));
    }

    @Test
    public void anUpdatedSoftwarePolicyKeepsWhatTheAgentStoredForIt() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("policy.software.application.url", "http://127.0.0.1/packages/app.apk");
        AndroidPolicies received = new AndroidPolicies();
        received.revision = 1;
        received.policies = new ArrayList<>(Collections.singletonList(new Policy("sw-1", "App", "Software", 1, properties)));
        APIFactory.getPolicyApi().updatePolicy(received, new ArrayList<String>());
        // These two values are written by the agent itself and are not among the policy's received
        // properties.
        PropertyStore.setProperty("policy.software.app.storedURI", "/data/app.apk", "sw-1", false);
        PropertyStore.setProperty("lastrevision", "1", "sw-1", false);

        properties.put("policy.software.application.url", "http://127.0.0.1/packages/app2.apk");
        received.revision = 2;
        // Revision 2 carries a new URL. That received value is replaced, while storedURI and
        // lastrevision keep what the agent wrote.
        APIFactory.getPolicyApi().updatePolicy(received, new ArrayList<String>());
        assertEquals("http://127.0.0.1/packages/app2.apk", PropertyStore.getPropertyValue("policy.software.application.url", "sw-1"));
        assertEquals("/data/app.apk", PropertyStore.getPropertyValue("policy.software.app.storedURI", "sw-1"));
        assertEquals("1", PropertyStore.getPropertyValue("lastrevision", "sw-1"));
    }
}
