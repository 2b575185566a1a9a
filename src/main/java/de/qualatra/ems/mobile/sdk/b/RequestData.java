/*
 * Holds the URL, the method name and the parameter map for one request. addParam overwrites any
 * duplicate key and returns the live map, so the caller's changes alter the request.
 */
package de.qualatra.ems.mobile.sdk.b;

import java.util.HashMap;
import java.util.Map;

public class RequestData {
	private String url;
	private String method;
	private HashMap<String, String> params;
	/**
	 * Stays empty: nothing sets it.
	 */
	private String body = "";
	
	public RequestData(String url, String method) {
		this.url = url; 
		this.method = method;
		params = new HashMap<String, String>();
	}
	
	public String getUrl() {
		return url;
	}
	
	public Map<String, String> addParam(String key, String value) {
		params.put(key, value);
		return params;
	}
	
	public String getBody() {
		return body;
	}
	
	public String getMethod() {
		return method;
	}
	
	public HashMap<String, String> getParams() {
		return params;
	}

}
