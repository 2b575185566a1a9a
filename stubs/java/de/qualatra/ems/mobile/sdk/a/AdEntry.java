// Stand-in for the ad SDK's queued tracking entry (not in the tree).
package de.qualatra.ems.mobile.sdk.a;

class AdEntry {
    private final String key, value, adUnit, location;

    AdEntry(String key, String value, String adUnit, String location) {
        this.key = key;
        this.value = value;
        this.adUnit = adUnit;
        this.location = location;
    }

    String getKey() { return key; }
    String getValue() { return value; }
    String getAdUnit() { return adUnit; }
    String getLocation() { return location; }
}
