package de.qualatra.ems.mobile.sdk.b;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class generates tracking parameters for a yield.
 */
class TrackingParams {
	private String pageViewId = "";
	private String segments = "";
	private long yieldId = 0;
	private long yieldType = 0;
	private String placement = "";
	private HashMap<String, String> idMap = null;
	
	/**
	 * Creates a new builder object.
	 * Use {@link TrackingParams#buildParams()} to get the parameters.
	 * 
	 * @param yieldId the id of the current yield
	 * @param yieldType the type of yield used
	 * @param segments the segments for the dynamic yields
	 * @param placement the placement id for dynamic yields
	 * @param pageViewId the page view id for dynamic yields
	 * @param idMap the yield-id map
	 */
	public TrackingParams(long yieldId, long yieldType, String segments, String placement, String pageViewId, HashMap<String, String> idMap) {
		this.yieldId = yieldId;
		this.segments = segments;
		this.placement = placement;
		this.pageViewId = pageViewId;
		this.idMap = idMap;
		this.yieldType = yieldType;
	}
	
	/**
	 * Builds the parameter list.
	 * @return the parameter map
	 */
	public HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		
		// iterate through yield map to find current yield
		Iterator<Map.Entry<String, String>> i = idMap.entrySet().iterator();
		String id_key = null;
		while(i.hasNext()) {
			Map.Entry<String, String> next = i.next();
			// The yield map runs from key to yield id, so the key is found by matching the value;
			// the first match wins.
			if (next.getValue().equals(String.valueOf(yieldId))) {
				// found it, get key
				id_key = next.getKey();
				break;
			}
		}
		
		if (id_key != null) {
			// we found the yield in our map, check yield type
			if (yieldType != 0) {
				
				// dynamic yield
				params.put("ylid" + id_key + "c", String.valueOf(yieldType));
				
				// For example, "a,b" gives ["a","b"]; "a" gives ["a",""] after padding, so index 1
				// is always present.
				String[] segs = segments.split(",");
				
				// pad missing segments with empty strings
				if (segs.length < 2) {
					String[] padded = { "", "" };
					System.arraycopy(segs, 0, padded, 0, segs.length);
					segs = padded;
				}
				
				String s = "";
				// Type 3 sends both segments, for example "a,b"; other dynamic types send only the
				// second one.
				if (yieldType == 3) {
					s += segs[0] + "," + segs[1];
				} else {
					s += segs[1];
				}
				
				params.put("ylp" + id_key, s);
			} else {
				
				// no dynamic yield
				params.put("ylid" + id_key, String.valueOf(yieldId));
			}
			
			// The yield id, placement and page view id are added for both dynamic and static
			// yields.
			params.put("yl" + id_key, String.valueOf(yieldId));
			params.put("ylid" + id_key + "pa", String.valueOf(placement));
			params.put("ylpvid" + id_key, pageViewId);
		}
		
		// If the yield id is not in the map, the result is empty.
		return params;
	}
}
