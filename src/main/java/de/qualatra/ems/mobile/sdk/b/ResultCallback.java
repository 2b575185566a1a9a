/*
 * Callback interface that receives a single result passed as a string.
 */
package de.qualatra.ems.mobile.sdk.b;

public interface ResultCallback {
	public void onResult(String xml);
}
