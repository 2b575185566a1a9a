/*
 * Lazily creates one shared instance. On its first ensureStarted call it launches an AsyncTask
 * that fetches the Google Play advertising ID in the background and then MD5-hashes it into a hex
 * string. getHashedId returns "" until that hashing has finished, and it also returns "" if the
 * fetch failed.
 */
package de.qualatra.ems.mobile.sdk.b;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;

public class DeviceIdProvider {
	private AsyncTask<Object, Void, String> task = null;
	private String advertisingId = "";
	private String hashedId = "";
	
	private static DeviceIdProvider instance = null;
	
	public static DeviceIdProvider getInstance() {
		if (instance == null) {
			instance = new DeviceIdProvider();
		}
		
		return instance;
	}
	
	private void startFetch() {
		task = new AsyncTask<Object, Void, String>()
	    { 	        
	        // If the lookup throws, advertisingId keeps its earlier value and that value is what
	        // gets returned, so the hashing step still runs.
	        protected String fetchAdvertisingId(Object... params) {  
	            try {
	            	AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getContext());
	            	advertisingId = adInfo.getId();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	
				return advertisingId;
	        }
	        
	        protected void hashAdvertisingId(String id) {
	            try {
	            	MessageDigest digester = MessageDigest.getInstance("MD5");
	        		digester.update(id.getBytes());
	        		byte[] hash = digester.digest();
	        		StringBuffer hexString = new StringBuffer();
	        		for (int i=0; i<hash.length; i++) {
	        			hexString.append(Integer.toHexString(0xFF & hash[i]));
	        		}	            	
					
					hashedId = hexString.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	        
	        @Override
	        protected String doInBackground(Object... params){
	            return fetchAdvertisingId(params);
	        }
	        
	        @Override
	        protected void onPostExecute(String result){
	        	// AsyncTask calls this on the main thread, so hashedId is set there only after the
	        	// background fetch completes.
	        	hashAdvertisingId(result);
	        }
	    };
	    task.execute();
	}
	
	public void ensureStarted() {
		// Because task stays set once created, only the first call starts a fetch; later calls do
		// nothing, even if that fetch failed.
		if (task == null) {
			startFetch();
		}
	}
	
	public String getHashedId() {
		return hashedId;
	}
}
