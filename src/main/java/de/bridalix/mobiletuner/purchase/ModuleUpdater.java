/*
 * Queries the store for existing purchases of eleven add-on products, keeps only those whose
 * developer payload equals this device's Android ID, consumes them and unlocks the matching
 * features. start reads the device ID, creates the billing helper and begins setup. The setup
 * listener runs the inventory query, whose callback passes the matches to consumeMultiple, whose
 * callback in turn does the unlocking. All steps share the static moduleStore and deviceId. Each
 * query and consume path ends in release, which disposes the helper.
 */
package de.bridalix.mobiletuner.purchase;

import android.provider.Settings;

import de.bridalix.mobiletuner.errors.ErrorCode;
import de.bridalix.mobiletuner.errors.IabHelper;
import de.bridalix.mobiletuner.errors.Inventory;
import de.bridalix.mobiletuner.errors.ModuleEntry;
import de.bridalix.mobiletuner.settings.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ModuleUpdater {


    /**
     * Android ID read in start; matchesDevice compares every purchase payload against it.
     */
    private static String deviceId = "";
    /**
     * Billing helper shared by start and both callbacks; release disposes it and sets it to null,
     * and the setup listener queries only while it is non-null.
     */
    private static IabHelper moduleStore;

    /**
     * Runs after queryInventory: on a null or failed result it only releases the helper, otherwise
     * it collects this device's purchases.
     */
    private static final IabHelper.InventoryListener catalogCallback = new IabHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(ErrorCode result, Inventory inventory) {
            if ((result == null) || (inventory == null)) {
                release();
                return;
            }
            if (result.isFailure()) {
                //Not able to retrieve inventory, unlock nothing.
                release();
                return;
            } else {
                // Each product id is looked up in turn and counts only if a purchase exists and
                // its payload matches this device, so items holds at most one entry per id, eleven
                // at most.
                List<ModuleEntry> items = new ArrayList<>();
                ModuleEntry e = inventory.getPurchase("de.bridalix.mobiletuner.tuner");
                if ((e != null) && matchesDevice(e)) {
                    items.add(e);
                }
                e = inventory.getPurchase("de.bridalix.mobiletuner.metronome");
                if ((e != null) && matchesDevice(e)) {
                    items.add(e);
                }
                e = inventory.getPurchase("de.bridalix.mobiletuner.keyboard");
                if ((e != null) && matchesDevice(e)) {
                    items.add(e);
                }
                e = inventory.getPurchase("de.bridalix.mobiletuner.tonegenerator");
                if ((e != null) && matchesDevice(e)) {
                    items.add(e);
                }
                e = inventory.getPurchase("de.bridalix.mobiletuner.drumloops");
                if ((e != null) && matchesDevice(e)) {
                    items.add(e);
                }
                e = inventory.getPurchase("de.bridalix.mobiletuner.temperaments");
                if ((e != null) && matchesDevice(e)) {
                    items.add(e);
                }
                e = inventory.getPurchase("de.bridalix.mobiletuner.metronomesounds");
                if ((e != null) && matchesDevice(e)) {
                    items.add(e);
                }
                e = inventory.getPurchase("de.bridalix.mobiletuner.keyboardsounds");
                if ((e != null) && matchesDevice(e)) {
                    items.add(e);
                }
                e = inventory.getPurchase("de.bridalix.mobiletuner.brassinstruments");
                if ((e != null) && matchesDevice(e)) {
                    items.add(e);
                }
                e = inventory.getPurchase("de.bridalix.mobiletuner.stringinstruments");
                if ((e != null) && matchesDevice(e)) {
                    items.add(e);
                }
                e = inventory.getPurchase("de.bridalix.mobiletuner.woodwindinstruments");
                if ((e != null) && matchesDevice(e)) {
                    items.add(e);
                }

                // consumeMultiple still uses moduleStore, so release() must not run on this path.
                // installCallback calls it once consumption finishes.
                if (!items.isEmpty()) {
                    // Consume the purchases of this device, then unlock their features.
                    moduleStore.consumeMultiple(items, installCallback);
                } else {
                    //No purchase for this device in inventory. Nothing to update.
                    release();
                }
            }
        }
    };

    /**
     * Runs after consumeMultiple finishes; only purchases whose consume result succeeded unlock a
     * feature, each receiving its purchase token, and the helper is released afterwards whether or
     * not any item succeeded.
     */
    private static final IabHelper.ConsumeMultiListener installCallback = new IabHelper.ConsumeMultiListener() {
        @Override
        public void onConsumeMultiFinished(List<ModuleEntry> items, List<ErrorCode> results) {

            // Without both lists nothing is unlocked.
            if ((items == null) || (results == null)) {
                release();
                return;
            }
            for (int i = 0; i < items.size(); i++) {
                ModuleEntry e = items.get(i);
                // results is read at the same index as items, so it must hold the outcome for each
                // purchase at that purchase's position.
                ErrorCode r = results.get(i);
                if (r.isSuccess()) {
                    String sku = e.getSku();
                    String token = e.getToken();
                    // Each of the eleven product ids queried above maps to one unlock call; any
                    // other sku falls through the switch and unlocks nothing.
                    switch (sku) {
                        case "de.bridalix.mobiletuner.tuner":
                            FeatureUnlocks.unlockTuner(token);
                            break;
                        case "de.bridalix.mobiletuner.metronome":
                            FeatureUnlocks.unlockMetronome(token);
                            break;
                        case "de.bridalix.mobiletuner.keyboard":
                            FeatureUnlocks.unlockKeyboard(token);
                            break;
                        case "de.bridalix.mobiletuner.tonegenerator":
                            FeatureUnlocks.unlockToneGenerator(token);
                            break;
                        case "de.bridalix.mobiletuner.drumloops":
                            FeatureUnlocks.unlockDrumLoops(token);
                            break;
                        case "de.bridalix.mobiletuner.metronomesounds":
                            FeatureUnlocks.unlockMetronomeSounds(token);
                            break;
                        case "de.bridalix.mobiletuner.keyboardsounds":
                            FeatureUnlocks.unlockKeyboardSounds(token);
                            break;
                        case "de.bridalix.mobiletuner.temperaments":
                            FeatureUnlocks.unlockTemperaments(token);
                            break;
                        case "de.bridalix.mobiletuner.stringinstruments":
                            FeatureUnlocks.unlockStringInstruments(token);
                            break;
                        case "de.bridalix.mobiletuner.woodwindinstruments":
                            FeatureUnlocks.unlockWoodwindInstruments(token);
                            break;
                        case "de.bridalix.mobiletuner.brassinstruments":
                            FeatureUnlocks.unlockBrassInstruments(token);
                            break;
                    }
                }
            }
            // Reached on every path with non-null lists, after all unlocks are done.
            release();
        }

    };

    /**
     * Needs AppUtils.context to be set, since both the device ID lookup and the billing helper use
     * it.
     */
    public static void start() {
        // Read before setup begins, so it is in place when catalogCallback compares payloads.
        deviceId = Settings.Secure.getString(AppUtils.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        //Set up billing, then query existing purchases.
        moduleStore = new IabHelper(AppUtils.context,
                FeatureUnlocks.getLicenseKey());
        moduleStore.enableDebugLogging(false);
        // Setup reports through a listener; only a successful setup leads to the inventory query,
        // and the null check skips a helper that was already released.
        moduleStore.startSetup(new IabHelper.SetupListener() {

            @Override
            public void onIabSetupFinished(ErrorCode result) {
                // Passing false and null asks only for owned purchases, not for product details.
                if (result.isSuccess() && moduleStore != null)
                    moduleStore.queryInventory(false, null, catalogCallback);
            }

        });

    }

    /**
     * A purchase belongs to this device only when its payload equals the stored ID exactly; a null
     * payload never matches.
     */
    private static boolean matchesDevice(ModuleEntry purchase) {
        return deviceId.equals(purchase.getDeveloperPayload());
    }

    /**
     * Repeated calls do nothing, because the first call leaves moduleStore null.
     */
    private static void release() {
        if (moduleStore != null) {
            moduleStore.dispose();
            moduleStore = null;
        }
    }

}
