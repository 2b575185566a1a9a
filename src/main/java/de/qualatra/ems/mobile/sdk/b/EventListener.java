package de.qualatra.ems.mobile.sdk.b;

/**
 * Classes implementing this interface can handle events dispatched by the
 * {@link EventDispatcher}
 * 
 */
public interface EventListener {
	/**
	 * tells the EventDispatcher whether this listener accepts an event
	 * of given id.
	 * 
	 * @param id the id of the event
	 * @return true if the listener should be notified of the event
	 */
	public boolean accepts(int id);
	
	/**
	 * called when an event was triggered which the listener subscribed to
	 * 
	 * @param params optional parameter list, dependent on event
	 */
	public void onEvent(Object... params);
}
