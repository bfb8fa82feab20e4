package com.tencent.tsf.serviceregistry;

/**
 * Registration helpers.
 */
public class TsfRegistration {

    /**
     * Makes an id usable as a DNS label: every run of characters other than letters and digits
     * becomes one '-', and none is left at either end. "ins_1.a" gives "ins-1-a".
     */
    public static String normalizeForDns(String s) {
        if (s == null) {
            return null;
        }
        return s.replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
