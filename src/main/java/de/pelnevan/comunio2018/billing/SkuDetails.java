/*
 * Parses one product's JSON details; IabHelper reads only the price from them, through the
 * inventory, in getPrice.
 */
package de.pelnevan.comunio2018.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String itemType;
    private final String json;
    private String productId;
    private String type;
    private String price;
    private String title;
    private String description;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        // As in PurchaseInfo, missing keys become empty strings and only text that is not a JSON
        // object throws.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
