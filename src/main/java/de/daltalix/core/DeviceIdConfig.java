package de.daltalix.core;

/**
 * Holds whether device ids are logged.
 */
class DeviceIdConfig {
    /**
     * Never set to true anywhere, so device IDs are logged only when the advertising ID is
     * missing.
     */
    private static boolean deviceIdsEnabled = false;

    public static boolean isDeviceIdEnabled() {
        return deviceIdsEnabled;
    }
}
