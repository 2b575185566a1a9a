/*
 * Parses one purchase record from its JSON text into the fields that IabHelper reads when writing
 * purchases to the account store. The item type and raw JSON are kept as given, and toString joins
 * them to show the whole record.
 */
package de.pelnevan.comunio2018.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {
    /**
     * Kept unchanged so toString can print the record exactly as received.
     */
    private final String json;
    final String itemType;
    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;
    private int consumptionState;
    private String developerPayload;
    private String token;
    private String signature;

    public PurchaseInfo(String itemType, String jsonPurchase, String signature) throws JSONException {
        this.itemType = itemType;
        json = jsonPurchase;
        // Every field is read with optX, so a missing key gives an empty string or zero instead of
        // an exception; only text that is not a JSON object throws.
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        productId = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        consumptionState = o.optInt("consumptionState");
        developerPayload = o.optString("developerPayload");
        // Taken from "token", falling back to "purchaseToken" when that key is absent, and to an
        // empty string when both are missing.
        token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public int getConsumptionState() {
        return consumptionState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + json;
    }
}
