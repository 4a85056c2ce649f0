package com.pm.api;

/**
 * The host-facing manager, for the SDK's own code that must go through the mode routing.
 */
public final class AppManagerHelper {
    public static final AppManager INSTANCE = DefaultAppManager.getINSTANCE();

    private AppManagerHelper() {
    }
}
