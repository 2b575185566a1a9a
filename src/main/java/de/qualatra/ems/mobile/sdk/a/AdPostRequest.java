/*
 * Builds a POST request to a fixed tracking host. It carries the ad unit, the location and an "id"
 * param made of the keyword keys, and it passes both that request and the keyword map to the base
 * class.
 */
package de.qualatra.ems.mobile.sdk.a;

import de.qualatra.ems.mobile.sdk.b.BaseRequest;
import de.qualatra.ems.mobile.sdk.b.RequestData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class AdPostRequest extends BaseRequest {
	private RequestData request;
	private String adUnit;
	private String location;
	private HashMap<String, String> keywords;
	
	public AdPostRequest(String adUnit, String location, HashMap<String, String> keywords) {
		this.adUnit = adUnit;
		this.location = location;
		this.keywords = keywords;
		setupRequest();
		// setupRequest must run first, because request stays null until it does.
		setRequest(request);
		setParams(this.keywords);
	}
	
	private void setupRequest() {
		request = new RequestData("tracking.example", "POST");
		request.addParam("id", joinKeys());
		request.addParam("adUnit", adUnit);
		request.addParam("location", location);
	}
	
	/**
	 * Appends each key followed by a comma, so keys a and b give "a,b," in HashMap iteration
	 * order, while an empty map gives "". The values are left out here; a null map throws
	 * NullPointerException.
	 */
	private String joinKeys() {
		String keys = "";
		
		Iterator<Map.Entry<String, String>> i = keywords.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<String, String> e = i.next();
			keys += e.getKey() + ",";
		}
		
		return keys;
	}
}
