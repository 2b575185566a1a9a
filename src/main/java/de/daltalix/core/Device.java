/*
 * Names the three application lifecycle events that the session logs by itself and holds the
 * orientation values in a nested enum. All three lifecycle events share the category
 * "application", so only their names tell them apart. Each orientation is stored as a lower-case
 * string.
 */
package de.daltalix.core;

/**
 * Lifecycle events that the session logs by itself, and the orientation values of
 * {@link AnalyticsEvent#DeviceOrientationChanged}.
 */
enum Device implements EventName {
    ApplicationStart("start"),
    ApplicationEnterForeground("enterForeground"),
    ApplicationEnterBackground("enterBackground");

    private final String name;

    Device(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCategory() {
        return "application";
    }

    enum Orientation {
        Landscape("landscape"), Portrait("portrait"), Square("square"), Unknown("unknown");

        private final String value;

        Orientation(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }
}
