package org.springframework.tsf.core.util;

/**
 * Unit routing helpers.
 */
public class TsfUnitCoreUtil {

    /**
     * Whether the current call is routed to another namespace than the application's own. This
     * project has no unit routing, so every call stays in the application's namespace.
     */
    public static boolean isTransToOtherNamespace() {
        return false;
    }
}
