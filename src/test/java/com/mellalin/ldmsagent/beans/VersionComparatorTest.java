/*
 * Checks that VersionComparator.isGreaterOrEqual compares dotted versions as numbers, part by
 * part: 4.10 is below 5.0 because 4 < 5, 15 is above 5.0, 5 meets 5.0, and 7.1.1_r3 still meets
 * 7.1 despite its suffix.
 */
package com.mellalin.ldmsagent.beans;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionComparatorTest {

    @Test
    public void comparesDottedVersionsPartByPartAsNumbers() {
        assertTrue(VersionComparator.isGreaterOrEqual("15", "5.0"));
        assertTrue(VersionComparator.isGreaterOrEqual("10", "4.4"));
        assertTrue(VersionComparator.isGreaterOrEqual("5", "5.0"));
        assertTrue(VersionComparator.isGreaterOrEqual("4.4.2", "4.4"));
        assertTrue(VersionComparator.isGreaterOrEqual("7.1.1_r3", "7.1"));
        assertFalse(VersionComparator.isGreaterOrEqual("4.3.1", "4.4"));
        assertFalse(VersionComparator.isGreaterOrEqual("4.10", "5.0"));
    }
}
