package de.bridalix.mobiletuner.errors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service, which can't be had here. It answers as a
 * store where nothing is paid: the account owns no purchase and a purchase does not go through
 * (response 3, billing unavailable). Only a test's own call to recordOwnedPurchase or
 * approvePurchases changes that. Details are answered for every SKU asked, but with no listing
 * text and no price, which this service does not have: the store screen keeps its layout's text.
 * Every answer arrives at once, on the calling thread.
 */
public class IabHelper {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    /**
     * The account's owned purchases, by SKU; shared by every helper, as the account is.
     */
    private static Map<String, ModuleEntry> owned = new HashMap<>();
    private static boolean purchasesApproved = false;

    public IabHelper(Context context, String key) {
    }

    /**
     * For tests only: the account owns a purchase of sku made with this payload.
     */
    public static synchronized void recordOwnedPurchase(String sku, String payload) {
        owned.put(sku, new ModuleEntry(sku, UUID.randomUUID().toString(), payload));
    }

    /**
     * For tests only: whether launchPurchase goes through.
     */
    public static synchronized void approvePurchases(boolean approved) {
        purchasesApproved = approved;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupListener listener) {
        listener.onIabSetupFinished(new ErrorCode(OK, "Setup successful."));
    }

    public void queryInventory(boolean querySkuDetails, List<String> moreSkus, InventoryListener listener) {
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            inventory.purchases.putAll(owned);
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                inventory.details.put(sku, new Inventory.Details("", ""));
            }
        }
        listener.onQueryInventoryFinished(new ErrorCode(OK, "Inventory refresh successful."), inventory);
    }

    public void consume(ModuleEntry purchase, ConsumeListener listener) {
        listener.onConsumeFinished(purchase, consumeOne(purchase));
    }

    public void consumeMultiple(List<ModuleEntry> purchases, ConsumeMultiListener listener) {
        List<ErrorCode> results = new ArrayList<>();
        for (ModuleEntry purchase : purchases) {
            results.add(consumeOne(purchase));
        }
        listener.onConsumeMultiFinished(purchases, results);
    }

    private static synchronized ErrorCode consumeOne(ModuleEntry purchase) {
        ModuleEntry entry = owned.get(purchase.getSku());
        if (entry == null || !entry.getToken().equals(purchase.getToken())) {
            return new ErrorCode(ITEM_NOT_OWNED, "Item not owned.");
        }
        owned.remove(purchase.getSku());
        return new ErrorCode(OK, "Successful consume of sku " + purchase.getSku());
    }

    public void launchPurchase(Activity activity, String sku, int requestCode, PurchaseListener listener,
                               String payload) {
        ModuleEntry purchase = null;
        synchronized (IabHelper.class) {
            if (purchasesApproved) {
                purchase = new ModuleEntry(sku, UUID.randomUUID().toString(), payload);
                owned.put(sku, purchase);
            }
        }
        if (purchase == null) {
            listener.onPurchaseFinished(new ErrorCode(BILLING_UNAVAILABLE, "Billing unavailable."), null);
        } else {
            listener.onPurchaseFinished(new ErrorCode(OK, "Success"), purchase);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    public interface SetupListener {
        void onIabSetupFinished(ErrorCode result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(ErrorCode result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(ErrorCode result, ModuleEntry info);
    }

    public interface ConsumeListener {
        void onConsumeFinished(ModuleEntry purchase, ErrorCode result);
    }

    public interface ConsumeMultiListener {
        void onConsumeMultiFinished(List<ModuleEntry> purchases, List<ErrorCode> results);
    }
}
