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
        assertEquals("false", PropertyStore.getPropertyValue("prop.enforced", "wifi-1"));

        assertTrue(PropertyStore.setProperty("prop.enforced", "true", "wifi-1", false));
        assertEquals("true", PropertyStore.getPropertyValue("prop.enforced", "wifi-1"));
        assertFalse(PropertyStore.setProperty("prop.enforced", "true", "wifi-1", false));
        assertTrue(PropertyStore.setProperty("prop.enforced", "true", "wifi-1", true));
    }
}
