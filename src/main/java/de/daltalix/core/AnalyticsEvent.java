package de.daltalix.core;

/**
 * The event types an app can log through {@link TrackingSession#trackEvent}. The category becomes
 * the event's "identifier" and the name its "state"; the config's activeEvents lists them as
 * {category: [name, ...]}.
 */
public enum AnalyticsEvent implements EventName {
    ViewAppeared("view", "appeared"),
    ViewDisappeared("view", "disappeared"),
    ViewRefreshed("view", "refreshed"),
    DataRefresh("data", "refresh"),
    GameAction("game", "action"),
    DocumentOpen("document", "open"),
    DeviceOrientationChanged("deviceOrientation", "changed");

    /**
     * The category goes out as the event's identifier and the name as its state, so renaming
     * either changes what the config's activeEvents must list.
     */
    private final String category;
    private final String name;

    AnalyticsEvent(String category, String name) {
        this.category = category;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCategory() {
        return category;
    }
}
