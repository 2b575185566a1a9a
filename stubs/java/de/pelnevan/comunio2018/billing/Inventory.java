// Part of the in-app billing store stand-in (see InventoryCallbacks): the products and purchases
// one inventory query returned.
package de.pelnevan.comunio2018.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    final Map<String, PurchaseInfo> purchases = new HashMap<String, PurchaseInfo>();

    public boolean contains(String sku) {
        return purchases.containsKey(sku);
    }

    public PurchaseInfo getPurchaseInfo(String sku) {
        return purchases.get(sku);
    }

    public PurchaseInfo findPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
