package com.mellalin.ldmsagent.beans;

/**
 * Compares dotted version strings part by part as numbers, so "15" is above "5.0" and "4.4.2"
 * above "4.4". A missing part counts as 0, and a part is read up to its first non-digit, e.g.
 * "7.1.1_r3" reads as 7.1.1.
 */
public class VersionComparator {

    public static boolean isGreaterOrEqual(String version, String other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? leadingNumber(parts[i]) : 0;
            int otherPart = i < otherParts.length ? leadingNumber(otherParts[i]) : 0;
            if (part != otherPart) {
                return part > otherPart;
            }
        }
        return true;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
