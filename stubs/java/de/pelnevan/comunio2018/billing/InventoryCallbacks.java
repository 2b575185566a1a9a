// Stand-in for the Play in-app billing store connection (the store can't be had here). It lists
// the products with their prices and answers unpaid: nothing is owned, and every purchase flow
// ends without payment. Only a test's own call to markBought makes a product owned.
package de.pelnevan.comunio2018.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InventoryCallbacks {
    private static final Map<String, String> prices = new LinkedHashMap<String, String>();
    private static final Map<String, Long> owned = new LinkedHashMap<String, Long>();

    static {
        prices.put("comunio2018_playerstatus", "0,99 €");
        prices.put("comunio2018_player_stats", "1,99 €");
        prices.put("comunio2018_player_lastpoints", "1,99 €");
        prices.put("comunio2018_bundle", "3,99 €");
    }

    public boolean asyncInProgress = false;
    private final Context context;

    /**
     * The key is ignored here, so no purchase signature is ever checked; the Play billing helper
     * verifies each purchase with it.
     */
    public InventoryCallbacks(Context context, String base64PublicKey) {
        this.context = context;
    }

    /** For tests only: the store reports the product as bought at the given time (ms). */
    public static void markBought(String sku, long purchaseTime) {
        owned.put(sku, purchaseTime);
    }

    public static void clearPurchases() {
        owned.clear();
    }

    public void enableDebugLogging(boolean enable) {
    }

    /** The store answers later, on the main thread, as the real one does. */
    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void startSetup(final OnSetupListener listener) {
        later(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final OnInventoryListener listener, final List<String> skus) {
        later(new Runnable() {
            @Override
            public void run() {
                queryInventory(listener, skus);
            }
        });
    }

    private void queryInventory(OnInventoryListener listener, List<String> skus) {
        Inventory inv = new Inventory();
        try {
            for (String sku : skus) {
                if (prices.containsKey(sku)) {
                    inv.skuDetails.put(sku, new SkuDetails("inapp", new JSONObject()
                            .put("productId", sku).put("type", "inapp").put("price", prices.get(sku)).toString()));
                }
                if (owned.containsKey(sku)) {
                    inv.purchases.put(sku, new PurchaseInfo("inapp", new JSONObject()
                            .put("orderId", "order-" + sku).put("packageName", context.getPackageName())
                            .put("productId", sku).put("purchaseTime", owned.get(sku)).put("purchaseState", 0)
                            .put("developerPayload", "ver-1.6").toString(), ""));
                }
            }
        } catch (JSONException e) {
            listener.onInventoryQueried(new IabResult(6, e.getMessage()), null);
            return;
        }
        listener.onInventoryQueried(new IabResult(IabResult.OK, "Inventory refresh successful."), inv);
    }

    /**
     * No purchase screen opens and nothing is bought: each flow ends with USER_CANCELED and a null
     * purchase, where the Play store would show its purchase dialog.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnPurchaseListener listener, String payload) {
        later(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "Purchase not paid."), null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Runs on the caller's thread and calls the listener before returning, unlike the Play billing
     * helper, which consumes on a background thread.
     */
    public void consumeAsync(List<PurchaseInfo> purchases, OnConsumeMultiListener listener) {
        List<IabResult> results = new ArrayList<IabResult>();
        for (PurchaseInfo p : purchases) {
            owned.remove(p.getProductId());
            results.add(new IabResult(IabResult.OK, "Successful consume of sku " + p.getProductId()));
        }
        listener.onConsumeMultiFinished(purchases, results);
    }

    public interface OnSetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnInventoryListener {
        void onInventoryQueried(IabResult result, Inventory inv);
    }

    public interface OnPurchaseListener {
        void onPurchaseFinished(IabResult result, PurchaseInfo purchase);
    }

    public interface OnConsumeMultiListener {
        void onConsumeMultiFinished(List<PurchaseInfo> purchases, List<IabResult> results);
    }

    public interface Listener {
        void onConsumed(PurchaseInfo purchase, IabResult result);
    }
}
