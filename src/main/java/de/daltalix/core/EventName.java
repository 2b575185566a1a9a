package de.daltalix.core;

/**
 * Implemented by event types, as with AnalyticsEvent, so that Logger can print name and category.
 */
interface EventName {

    /**
     * The name of this event.
     *
     * @return the name of this event
     */
    String getName();

    /**
     * The category of this event.
     *
     * @return the category of this event
     */
    String getCategory();
}
