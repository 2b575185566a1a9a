/*
 * Collects request sections into one JSONObject, which build returns. Each add method puts one
 * top-level key (library, client, header, device or events) and returns the builder, so calls
 * chain in any order. Calling an add method a second time replaces that key. DeviceInfo is created
 * at most once per builder and is shared by the client and device sections.
 */
package de.daltalix.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body of the config request and of an event batch from the session and
 * {@link DeviceInfo}.
 */
final class RequestBuilder {
    private final Context context;
    private final JSONObject json = new JSONObject();
    private DeviceInfo deviceInfo;

    RequestBuilder(Context context) {
        this.context = context;
    }

    /**
     * Creates DeviceInfo lazily on first use and keeps it. addClientInfo and addDeviceInfo
     * therefore read the same instance, and a builder that adds neither section never creates one.
     */
    private DeviceInfo device() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(context);
        }
        return deviceInfo;
    }

    RequestBuilder addLibraryInfo() throws JSONException {
        JSONObject library = new JSONObject();
        library.put("libVersion", "1.1.5.1(22)");
        library.put("configVersion", ClientConfig.load(context).getVersion());
        library.put("overallDroppedEvents", IolStats.loadStats(context).getDroppedEvents());
        json.put("library", library);
        return this;
    }

    RequestBuilder addClientInfo() throws JSONException {
        DeviceInfo d = device();
        JSONObject client = new JSONObject();
        client.put("offerIdentifier", TrackingSession.getInstance().getAppKey());
        client.put("packageName", d.packageName);
        client.put("versionName", d.versionName);
        client.put("versionCode", d.versionCode);
        json.put("client", client);
        return this;
    }

    RequestBuilder addHeader() throws JSONException {
        JSONObject header = new JSONObject();
        // putOpt leaves a key out when its value is null, so a missing session id or user key
        // produces no field rather than a JSON null.
        header.putOpt("sessionId", TrackingSession.getSessionId());
        header.putOpt("userKey", TrackingSession.getUserKey());
        json.put("header", header);
        return this;
    }

    RequestBuilder addDeviceInfo() throws JSONException {
        DeviceInfo d = device();
        JSONObject device = new JSONObject();
        device.put("screenSize", d.screenSize);
        device.put("screenDensity", d.screenDensity);
        device.put("screenLayout", d.screenLayout);
        device.put("language", d.language);
        device.put("country", d.country);
        device.put("osVersion", d.osVersion);
        device.put("deviceModel", d.deviceModel);
        device.putOpt("carrier", d.simOperator);
        // The identifiers map becomes a nested JSON object under "uuids" inside the device
        // section.
        device.put("uuids", new JSONObject(d.identifiers));
        json.put("device", device);
        return this;
    }

    RequestBuilder addEvents(JSONArray events) throws JSONException {
        json.put("events", events);
        return this;
    }

    /**
     * Returns the builder's own JSONObject, not a copy, so any later add call changes an object
     * that was already returned.
     */
    JSONObject build() {
        return json;
    }
}
