/*
 * Wraps the package's billing callbacks and keeps purchases in the account store. Each constructor
 * starts setup, and a successful onSetupFinished sets setupDone, which gates queryInventory,
 * launchPurchaseFlow and consumeItems. Results from inventory queries, purchases and consumptions
 * come back through the callback methods. These write each purchase into the AccountDatabase when
 * one exists, and all but onConsumed then pass a success flag and message to the IabListener. The
 * queried Inventory is cached and later serves getPrice, getPurchaseOrderId and consumeItems, and
 * handleActivityResult hands activity results to the callbacks object.
 */
package de.pelnevan.comunio2018.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.pelnevan.comunio2018.AccountDatabase;
import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Facade over the in-app billing classes of this package that keeps the
 * purchase data in the account store.
 */
public class IabHelper implements InventoryCallbacks.OnSetupListener, InventoryCallbacks.OnInventoryListener, InventoryCallbacks.OnPurchaseListener, InventoryCallbacks.OnConsumeMultiListener, InventoryCallbacks.Listener {
    /**
     * Products that queryInventory asks for and that onInventoryQueried scans for purchases, so an
     * entry added here takes part in both; ProductSku does not keep the name resource id given to
     * each entry.
     */
    public static final ProductSku[] skus = new ProductSku[]{
            new ProductSku("comunio2018_playerstatus", R.string.shop_playerstatus),
            new ProductSku("comunio2018_player_stats", R.string.shop_playerstats),
            new ProductSku("comunio2018_player_lastpoints", R.string.shop_playerlastpoints),
            new ProductSku("comunio2018_bundle", R.string.shop_bundle),
            new ProductSku("android.test.purchased", R.string.android_test_purchased),
            new ProductSku("android.test.canceled", R.string.android_test_canceled),
            new ProductSku("android.test.refunded", R.string.android_test_refunded),
            new ProductSku("android.test.item_unavailable", R.string.android_test_item_unavailable),
    };
    // The helper object
    private final InventoryCallbacks helper;
    /**
     * Value compared with each purchase's developer payload in verifyPurchase.
     */
    private final String base64Key = "ver-1.2";
    /**
     * Our store to store our order and user data to
     */
    private AccountDatabase store = null;
    private IabListener listener = null;
    /**
     * Set only by a successful onSetupFinished; until then queryInventory, launchPurchaseFlow and
     * consumeItems log a message and return without acting.
     */
    private boolean setupDone;
    /**
     * Null until a successful onInventoryQueried; getPurchaseOrderId and getPrice return null
     * while it is null, and consumeItems reads it.
     */
    private Inventory inventory = null;

    /**
     * Creates its own store when a context is given, connects to Google Play and starts the setup.
     */
    public IabHelper(Context c, IabListener listener) {
        if (c != null) {
        	store = new AccountDatabase(c);
        }
        this.listener = listener;
        
        helper = new InventoryCallbacks(c, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmR3UTROnuwAwvStXuWQpJpcWeQTFpoJ35qOpLFlExjcxJVKswNdmhHBT55oj1xc+Ls6l0mN9/2aaCTnjPZtGMrcFpASCS5iQkWoupJ+oCOnDJsO7/Vjb3Wp2dbluJ3ck7Mt5rISDOuiz5GMOymCplsdmgYwdgkySwNofjgWc3cRhp7EXJ2ZEtgIlDEIMf3lelijDxh5a0Gji43Kkz2aM0XpniJhlf2tAOx/xOqVh3BnA0YZuowYgft3TShHvJCgYC3nD9Ufo8ZuYDUb86BaE5NlMjHA8QpCtSNTO0DkOmfDdjwWZ0BzarxXGe4UT63J+Maw1YAPW/LZ7QCBTlXolYwIDAQAB");
        helper.enableDebugLogging(false);
        setupDone = false;
        // The setup result is delivered to onSetupFinished through this object, and only a success
        // there lets the other operations run.
        helper.startSetup(this);
    }

    /**
     * Uses the given store, connects to Google Play and starts the setup.
     */
    public IabHelper(Context c, AccountDatabase store, IabListener listener) {
        this.store = store;
        this.listener = listener;

        helper = new InventoryCallbacks(c, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmR3UTROnuwAwvStXuWQpJpcWeQTFpoJ35qOpLFlExjcxJVKswNdmhHBT55oj1xc+Ls6l0mN9/2aaCTnjPZtGMrcFpASCS5iQkWoupJ+oCOnDJsO7/Vjb3Wp2dbluJ3ck7Mt5rISDOuiz5GMOymCplsdmgYwdgkySwNofjgWc3cRhp7EXJ2ZEtgIlDEIMf3lelijDxh5a0Gji43Kkz2aM0XpniJhlf2tAOx/xOqVh3BnA0YZuowYgft3TShHvJCgYC3nD9Ufo8ZuYDUb86BaE5NlMjHA8QpCtSNTO0DkOmfDdjwWZ0BzarxXGe4UT63J+Maw1YAPW/LZ7QCBTlXolYwIDAQAB");
        helper.enableDebugLogging(false);
        setupDone = false;
        // Same setup as the other constructor; only the source of the store differs.
        helper.startSetup(this);
    }

    // The payload is compared but not enforced; every purchase counts as valid.
    private boolean verifyPurchase(PurchaseInfo in) {
    	if (in.getDeveloperPayload().equals(base64Key)) {
    		
    	}
        return true;
    }

    /**
     * Returns null when no inventory has been queried yet or the sku has no purchase in it.
     */
    public String getPurchaseOrderId(String sku) {
        if (inventory != null && inventory.contains(sku))
            return inventory.getPurchaseInfo(sku).getOrderId();
        return null;
    }

    /**
     * The store's price of the product, or null before the inventory is queried.
     */
    public String getPrice(String sku) {
        // Also null when the query returned no details for this sku.
        if (inventory != null && inventory.getSkuDetails(sku) != null)
            return inventory.getSkuDetails(sku).getPrice();
        return null;
    }

    /**
     * Closes the connection of the store.
     */
    public void dispose() {
        // Guarded because the store is null when no context or store was given.
        if (store != null)
            store.closeConnection();
    }

    public void launchPurchaseFlow(Activity context, String item) {
        // Refuses while setup has not succeeded or while helper.asyncInProgress is set, logging
        // instead of failing.
        if (!setupDone || helper.asyncInProgress) {
            FileLogger.log("PurchaseManager", "not set up, not launching purchase.");
            return;
        }
        // The outcome arrives in onPurchaseFinished, since this object is passed as the listener.
        helper.launchPurchaseFlow(context, item, 13401, this, "ver-1.6");
    }

    @Override
    public void onSetupFinished(IabResult result) {
        FileLogger.log("PurchaseManager", "Setup finished.");
        // setupDone becomes true only here; startSetup is called only in the constructors, so a
        // failed setup leaves the helper unusable for its lifetime.
        if (result.isSuccess()) {
            setupDone = true;
            FileLogger.log("PurchaseManager", "Setup successful.");
        } else {
            FileLogger.log("PurchaseManager", "Setup not successful.");
        }
        if (listener != null) {
            listener.onSetupFinished(result.isSuccess(), result.getMessage());
        }
    }

    @Override
    public void onInventoryQueried(IabResult result, Inventory inv) {
        FileLogger.log("PurchaseManager", "Query inventory finished.");
        // On failure the cached inventory and the store stay unchanged, and only the listener
        // hears of it.
        if (!result.isSuccess()) {
            if (listener != null) {
                listener.onInventoryQueried(result.isSuccess(), result.getMessage());
            }
            FileLogger.log("PurchaseManager", "Query inventory was successful.");
            return;
        }
        if (store != null) {
            // ensureOpen comes before the writes because dispose closes the store's connection.
            store.ensureOpen();
            // Only skus in the static list are checked, and each purchase found is written with
            // its own state fields; updateSeason runs once after the loop, even when nothing was
            // found.
            for (ProductSku sku : skus) {
                PurchaseInfo purchase = inv.findPurchase(sku.sku);
                if (purchase != null && verifyPurchase(purchase)) {
                    String productId = purchase.getProductId();
                    FileLogger.log("PurchaseManager", "update SKU " + productId);
                    store.processPurchase(purchase.getOrderId(), productId, purchase.getPurchaseState(), purchase.getConsumptionState(), purchase.getPurchaseTime(), purchase.getDeveloperPayload());
                }
            }
            store.updateSeason("");
        }
        // Cached even without a store, so prices and order ids are available either way.
        inventory = inv;
        if (listener != null) {
            listener.onInventoryQueried(result.isSuccess(), result.getMessage());
        }
    }

    @Override
    public void onPurchaseFinished(IabResult result, PurchaseInfo purchase) {
        FileLogger.log("PurchaseManager", "Purchase finished: " + result + ", purchase: " + purchase);
        // Only a successful result reads the purchase and touches the store; the listener is told
        // in both cases.
        if (result.isSuccess()) {
            FileLogger.log("PurchaseManager", "Purchase successful.");
            String productId = purchase.getProductId();
            FileLogger.log("PurchaseManager", "SKU " + productId);
            if (store != null) {
                store.ensureOpen();
                store.processPurchase(purchase.getOrderId(), productId, purchase.getPurchaseState(), purchase.getConsumptionState(), purchase.getPurchaseTime(), purchase.getDeveloperPayload());
                store.updateSeason("");
                FileLogger.log("PurchaseManager", "buy time " + purchase.getPurchaseTime());
            }
        }
        if (listener != null) {
            listener.onPurchaseFinished(result.isSuccess(), result.getMessage());
        }
    }

    @Override
    public void onConsumed(PurchaseInfo data, IabResult result) {
        if (result.isSuccess()) {
            String productId = data.getProductId();
            FileLogger.log("PurchaseManager", "SKU " + productId);
            if (store != null) {
                // The purchase state is written as 2 whatever the purchase's own state is, the
                // same value consumeItems writes for skus without a purchase; this callback
                // neither opens the store first nor informs the listener.
                store.processPurchase(data.getOrderId(), productId, 2, data.getConsumptionState(), data.getPurchaseTime(), data.getDeveloperPayload());
            }
        }
    }

    /**
     * Consume one or multiple from the set of purchased items. Items without a purchase in the
     * inventory are stored in the database with the order id "unknown".
     */
    public void consumeItems(List<String> skus) {
        if (!setupDone) {
            FileLogger.log("PurchaseManager", "not set up, not consuming item");
            return;
        }
        // For example, consuming [a, b] where only b has a purchase in the inventory writes a to
        // the store at once and sends only b to consumeAsync.
        List<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();
        for (String sku : skus) {
            if (inventory.findPurchase(sku) == null) {
                if (store != null) {
                    store.processPurchase("unknown", sku, 2, 1, 0, "");
                }
            } else
                purchases.add(inventory.findPurchase(sku));
        }
        // consumeAsync is skipped when no sku had a purchase, so onConsumeMultiFinished does not
        // run for that call.
        if (!purchases.isEmpty())
            helper.consumeAsync(purchases, this);
    }

    @Override
    public void onConsumeMultiFinished(List<PurchaseInfo> purchases,
                                       List<IabResult> results) {
        // Pairs purchases and results by index, relying on both lists having matching order and
        // length.
        for (int i = 0; i < purchases.size(); i++) {
            onConsumed(purchases.get(i), results.get(i));
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whatever the callbacks object reports for this result.
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    public void queryInventory() {
        if (setupDone) {
            List<String> skuList = new ArrayList<String>();
            // Asks for every product in the static array, including the android.test entries.
            for (ProductSku sku : skus) {
                skuList.add(sku.sku);
            }
            helper.queryInventoryAsync(this, skuList);
        } else
            FileLogger.log("PurchaseManager", "not set up, not querying inventory.");
    }

    /**
     * Holds only the sku string; the name resource id passed in is discarded.
     */
    public static class ProductSku {
        public final String sku;

        public ProductSku(final String sku, final int nameResId) {
            this.sku = sku;
        }
    }
}
