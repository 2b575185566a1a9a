package de.qualatra.ems.mobile.sdk.b;

import java.util.ArrayList;

/**
 * This class provides event dispatching for the SDK. Events can be
 * triggered which will notify the listeners.
 * 
 */
public class EventDispatcher {
	// singleton instance
	private static EventDispatcher instance = new EventDispatcher();

	// list of listeners subscribed to this dispatcher
	private ArrayList<EventListener> listeners;
	
	/**
	 * constructor, initialises list
	 */
	public EventDispatcher() {
		listeners = new ArrayList<EventListener>();
	}

	/**
	 * returns the singleton instance of this dispatcher
	 * 
	 * @return the EventDispatcher instance
	 */
	public static EventDispatcher getInstance() {
		return instance;
	}
	
	/**
	 * subscribes a listener to the events it accepts
	 * 
	 * @param listener the listener to notify
	 */
	public void subscribe(EventListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * dispatches the event and notifies listeners
	 * 
	 * @param id the id of the event
	 * @param params optional parameters, type dependent on event
	 */
	public void dispatch(int id, Object... params) {
		// Listeners are looked up by index on each pass, so the list size is read again after
		// every call.
		if (!listeners.isEmpty()) {
			for (int i = 0; i < listeners.size(); i++) {
				EventListener l = listeners.get(i);
				if (l.accepts(id)) {
					// The event id is not passed on; a listener that accepts several ids cannot
					// tell them apart.
					l.onEvent(params);
				}
			}
		}
	}
}
