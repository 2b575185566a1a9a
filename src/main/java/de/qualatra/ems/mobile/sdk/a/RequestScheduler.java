package de.qualatra.ems.mobile.sdk.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects ad entries and sends them as one post request once no new entry has arrived for two
 * seconds.
 */
public class RequestScheduler {
	private static RequestScheduler instance;
	private Timer timer;
	
	private ArrayList<AdEntry> pending = new ArrayList<AdEntry>();
	
	private RequestScheduler() {
		
	}
	
	public static RequestScheduler getInstance() {
		if (instance == null) {
			instance = new RequestScheduler();
		}
		
		return instance;
	}
	
	private void scheduleFlush(){
		timer = new Timer();
		// Each flush runs on a new timer thread and takes the instance lock that enqueue holds.
		timer.schedule(new FlushTask(), 2000);
	}
	
	public synchronized void enqueue(String key, String value, String adUnit, String location) {
		AdEntry entry = new AdEntry(key, value, adUnit, location);
		pending.add(entry);
		
		// restart the delay so that entries arriving close together are sent in one request
		if (timer != null) {
			timer.cancel();
		}
		
		scheduleFlush();
	}
	
	class FlushTask extends TimerTask {
		@Override
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			String adUnit;
			String location;
			// Holds the lock enqueue takes, so no entry is added while the list is read and
			// cleared; a flush that finds the list already taken by an earlier one sends nothing.
			synchronized (RequestScheduler.this) {
				if (pending.isEmpty()) {
					return;
				}
				for(AdEntry e : pending) {
					params.put(e.getKey(), e.getValue());
				}
				
				// All entries share the first entry's ad unit and location; entries added for other
				// units are merged into this request.
				adUnit = pending.get(0).getAdUnit();
				location = pending.get(0).getLocation();
				
				pending.clear();
			}
			new AdPostRequest(adUnit, location, params).execute();
		}
	}
}
