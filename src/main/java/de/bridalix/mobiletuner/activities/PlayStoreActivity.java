/*
 * Runs an in-app store screen for eleven add-on products: it fetches each product's description
 * and price, lets the user buy one, and unlocks what was bought through FeatureUnlocks. Control
 * starts in onCreate, which sets up the billing helper and, once setup succeeds, queries the
 * inventory for the SKU list. The inventory listener stores the texts and consumes any owned items
 * whose payload matches this device. A button press starts a purchase whose result goes from the
 * purchase listener to the consume listener, and that unlocks the feature. The listeners share the
 * text fields, the progress dialog and the helper, and each one stops early once onDestroy has set
 * the helper to null.
 */
package de.bridalix.mobiletuner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.errors.ErrorCode;
import de.bridalix.mobiletuner.errors.IabHelper;
import de.bridalix.mobiletuner.errors.Inventory;
import de.bridalix.mobiletuner.errors.ModuleEntry;
import de.bridalix.mobiletuner.purchase.FeatureUnlocks;
import de.bridalix.mobiletuner.settings.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for every store button itself, so each button shares the one onClick, which tells
 * them apart by view id.
 */
public class PlayStoreActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate and set to null in onDestroy. Every billing callback checks it first, so
     * a result that arrives after the activity is destroyed is dropped instead of touching dead
     * views.
     */
    private IabHelper billingHelper;

    /**
     * Descriptions start empty and are filled only by a successful inventory query. updateUi skips
     * an empty one, so the layout's own text stays until real data arrives.
     */
    private String tunerDescription = "";
    private String metronomeDescription = "";
    private String drumLoopsDescription = "";
    private String keyboardDescription = "";
    private String metronomeSoundsDescription = "";
    private String keyboardSoundsDescription = "";
    private String toneGeneratorDescription = "";
    private String temperamentsDescription = "";
    private String stringInstrumentsDescription = "";
    private String woodwindDescription = "";
    private String brassDescription = "";

    /**
     * Prices follow the same empty-until-fetched rule. While a price is still empty, updateUi also
     * leaves the matching buy button's enabled state as it is.
     */
    private String tunerPrice = "";
    private String metronomePrice = "";
    private String drumLoopsPrice = "";
    private String keyboardPrice = "";
    private String metronomeSoundsPrice = "";
    private String keyboardSoundsPrice = "";
    private String toneGeneratorPrice = "";
    private String temperamentsPrice = "";
    private String stringInstrumentsPrice = "";
    private String woodwindPrice = "";
    private String brassPrice = "";

    /**
     * Filled in onCreate before billing setup starts. It is sent as the developer payload with
     * each purchase and compared against later in isPurchaseValid.
     */
    private String androidId;
    /**
     * Built in the setup callback and reused by the purchase listener to query again. It stays
     * null if setup fails.
     */
    List<String> skuList;

    /**
     * The dialog that showProgressDialog opened most recently. It is closed by an empty-title call
     * or by onDestroy.
     */
    private AppCompatDialog progressDialog = null;

    /**
     * Receives the inventory result, both at startup and after the purchase listener queries
     * again.
     */
    private final IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(ErrorCode result, Inventory inv) {
            if (billingHelper == null) return;

            // On failure the cached texts keep their earlier values and updateUi is not called.
            // The user only gets the progress dialog closed and an error toast.
            if (result.isFailure()) {
                showProgressDialog("");
                Toast.makeText(AppUtils.context, R.string.error_play_store_read, Toast.LENGTH_LONG).show();
            } else {

                // Copies each SKU's store description and localised price into the fields that
                // updateUi reads. These are the same eleven SKUs that the setup callback put in
                // skuList.
                brassDescription = inv.getDetails("de.bridalix.mobiletuner.brassinstruments").getDescription();
                brassPrice = inv.getDetails("de.bridalix.mobiletuner.brassinstruments").getPrice();
                drumLoopsDescription = inv.getDetails("de.bridalix.mobiletuner.drumloops").getDescription();
                drumLoopsPrice = inv.getDetails("de.bridalix.mobiletuner.drumloops").getPrice();
                keyboardDescription = inv.getDetails("de.bridalix.mobiletuner.keyboard").getDescription();
                keyboardPrice = inv.getDetails("de.bridalix.mobiletuner.keyboard").getPrice();
                keyboardSoundsDescription = inv.getDetails("de.bridalix.mobiletuner.keyboardsounds").getDescription();
                keyboardSoundsPrice = inv.getDetails("de.bridalix.mobiletuner.keyboardsounds").getPrice();
                metronomeDescription = inv.getDetails("de.bridalix.mobiletuner.metronome").getDescription();
                metronomePrice = inv.getDetails("de.bridalix.mobiletuner.metronome").getPrice();
                metronomeSoundsDescription = inv.getDetails("de.bridalix.mobiletuner.metronomesounds").getDescription();
                metronomeSoundsPrice = inv.getDetails("de.bridalix.mobiletuner.metronomesounds").getPrice();
                stringInstrumentsDescription = inv.getDetails("de.bridalix.mobiletuner.stringinstruments").getDescription();
                stringInstrumentsPrice = inv.getDetails("de.bridalix.mobiletuner.stringinstruments").getPrice();
                temperamentsDescription = inv.getDetails("de.bridalix.mobiletuner.temperaments").getDescription();
                temperamentsPrice = inv.getDetails("de.bridalix.mobiletuner.temperaments").getPrice();
                toneGeneratorDescription = inv.getDetails("de.bridalix.mobiletuner.tonegenerator").getDescription();
                toneGeneratorPrice = inv.getDetails("de.bridalix.mobiletuner.tonegenerator").getPrice();
                tunerDescription = inv.getDetails("de.bridalix.mobiletuner.tuner").getDescription();
                tunerPrice = inv.getDetails("de.bridalix.mobiletuner.tuner").getPrice();
                woodwindDescription = inv.getDetails("de.bridalix.mobiletuner.woodwindinstruments").getDescription();
                woodwindPrice = inv.getDetails("de.bridalix.mobiletuner.woodwindinstruments").getPrice();

                // Gathers owned items that still need to be applied on this device. An item is
                // kept only when the store reports it as purchased and its payload equals this
                // device's ANDROID_ID.
                List<ModuleEntry> purchases = new ArrayList<>();

                ModuleEntry checkPurchase = inv.getPurchase("de.bridalix.mobiletuner.tuner");
                // The null check must come first, because isPurchaseValid reads the entry's
                // payload and cannot take a null entry.
                if (checkPurchase != null && isPurchaseValid(checkPurchase)) {
                    purchases.add(checkPurchase);
                }

                checkPurchase = inv.getPurchase("de.bridalix.mobiletuner.metronome");
                if (checkPurchase != null && isPurchaseValid(checkPurchase)) {
                    purchases.add(checkPurchase);
                }


                checkPurchase = inv.getPurchase("de.bridalix.mobiletuner.keyboard");
                if (checkPurchase != null && isPurchaseValid(checkPurchase)) {
                    purchases.add(checkPurchase);
                }

                checkPurchase = inv.getPurchase("de.bridalix.mobiletuner.tonegenerator");
                if (checkPurchase != null && isPurchaseValid(checkPurchase)) {
                    purchases.add(checkPurchase);
                }

                checkPurchase = inv.getPurchase("de.bridalix.mobiletuner.drumloops");
                if (checkPurchase != null && isPurchaseValid(checkPurchase)) {
                    purchases.add(checkPurchase);
                }

                checkPurchase = inv.getPurchase("de.bridalix.mobiletuner.temperaments");
                if (checkPurchase != null && isPurchaseValid(checkPurchase)) {
                    purchases.add(checkPurchase);
                }


                checkPurchase = inv.getPurchase("de.bridalix.mobiletuner.metronomesounds");
                if (checkPurchase != null && isPurchaseValid(checkPurchase)) {
                    purchases.add(checkPurchase);
                }

                checkPurchase = inv.getPurchase("de.bridalix.mobiletuner.keyboardsounds");
                if (checkPurchase != null && isPurchaseValid(checkPurchase)) {
                    purchases.add(checkPurchase);
                }

                checkPurchase = inv.getPurchase("de.bridalix.mobiletuner.brassinstruments");
                if (checkPurchase != null && isPurchaseValid(checkPurchase)) {
                    purchases.add(checkPurchase);
                }
                checkPurchase = inv.getPurchase("de.bridalix.mobiletuner.stringinstruments");
                if (checkPurchase != null && isPurchaseValid(checkPurchase)) {
                    purchases.add(checkPurchase);
                }
                checkPurchase = inv.getPurchase("de.bridalix.mobiletuner.woodwindinstruments");
                if (checkPurchase != null && isPurchaseValid(checkPurchase)) {
                    purchases.add(checkPurchase);
                }

                // If anything was collected, all of it is consumed in one batch, and
                // consumeMultiListener then refreshes the screen and closes the dialog. Otherwise
                // this branch does both here, so the inventory progress dialog is closed on every
                // path.
                if (!purchases.isEmpty()) {
                    billingHelper.consumeMultiple(purchases, consumeMultiListener);
                } else {
                    updateUi();
                    showProgressDialog("");
                }
            }
        }
    };

    /**
     * Handles the result of a purchase that onClick started. A successful purchase is consumed
     * right away, and the feature is unlocked only after that consumption succeeds.
     */
    private final IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(ErrorCode result, ModuleEntry info) {
            if (billingHelper == null) return;

            if (result.isFailure()) {
                // Responses -1005 and -1008 are reported with the canceled message rather than the
                // general error.
                if (result.getResponse() == -1005 || result.getResponse() == -1008) {
                    Toast.makeText(AppUtils.context, R.string.play_store_canceled, Toast.LENGTH_LONG).show();
                    showProgressDialog("");
                } else if(result.getResponse() == 7){
                    billingHelper.queryInventory(true, skuList, inventoryListener);
                } else {
                    Toast.makeText(AppUtils.context, R.string.error_play_store_purchase_general, Toast.LENGTH_LONG).show();
                    showProgressDialog("");
                }
            } else if (!isPurchaseValid(info)) {
                Toast.makeText(AppUtils.context, R.string.error_play_store_purchase_verification, Toast.LENGTH_LONG).show();
                showProgressDialog("");
            } else {
                // purchase successful, register purchase
                billingHelper.consume(info, consumeListener);
            }
        }
    };
    /**
     * Completes a single purchase. After a successful consumption, the SKU chooses which
     * FeatureUnlocks method receives the purchase token and which thank-you text is shown.
     */
    private final IabHelper.ConsumeListener consumeListener = new IabHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(ModuleEntry info, ErrorCode result) {
            if (billingHelper == null) return;

            // The dialog below is shown on every path. This starting text is what appears when
            // consumption fails or the SKU matches no case.
            String thankYouMessage = "Test";

            if (result.isSuccess()) {
                String sku = info.getSku();
                String token = info.getToken();
                // Each case unlocks exactly one feature and sets its own message. An SKU that is
                // not listed falls to default, where nothing is unlocked.
                switch (sku) {
                    case "de.bridalix.mobiletuner.tuner":
                        FeatureUnlocks.unlockTuner(token);
                        thankYouMessage = getResources().getString(R.string.play_store_purchase_tuner_message);
                        break;
                    case "de.bridalix.mobiletuner.metronome":
                        FeatureUnlocks.unlockMetronome(token);
                        thankYouMessage = getResources().getString(R.string.play_store_purchase_metronome_message);
                        break;
                    case "de.bridalix.mobiletuner.keyboard":
                        FeatureUnlocks.unlockKeyboard(token);
                        thankYouMessage = getResources().getString(R.string.play_store_purchase_keyboard_message);
                        break;
                    case "de.bridalix.mobiletuner.tonegenerator":
                        FeatureUnlocks.unlockToneGenerator(token);
                        thankYouMessage = getResources().getString(R.string.play_store_purchase_tone_generator_message);
                        break;
                    case "de.bridalix.mobiletuner.drumloops":
                        FeatureUnlocks.unlockDrumLoops(token);
                        thankYouMessage = getResources().getString(R.string.play_store_purchase_drum_loops_message);
                        break;
                    case "de.bridalix.mobiletuner.metronomesounds":
                        FeatureUnlocks.unlockMetronomeSounds(token);
                        thankYouMessage = getResources().getString(R.string.play_store_purchase_metronome_sounds_message);
                        break;
                    case "de.bridalix.mobiletuner.keyboardsounds":
                        FeatureUnlocks.unlockKeyboardSounds(token);
                        thankYouMessage = getResources().getString(R.string.play_store_purchase_keyboard_sounds_message);
                        break;
                    case "de.bridalix.mobiletuner.temperaments":
                        FeatureUnlocks.unlockTemperaments(token);
                        thankYouMessage = getResources().getString(R.string.play_store_purchase_temperaments_message);
                        break;
                    case "de.bridalix.mobiletuner.stringinstruments":
                        FeatureUnlocks.unlockStringInstruments(token);
                        thankYouMessage = getResources().getString(R.string.play_store_purchase_string_message);
                        break;
                    case "de.bridalix.mobiletuner.woodwindinstruments":
                        FeatureUnlocks.unlockWoodwindInstruments(token);
                        thankYouMessage = getResources().getString(R.string.play_store_purchase_woodwind_message);
                        break;
                    case "de.bridalix.mobiletuner.brassinstruments":
                        FeatureUnlocks.unlockBrassInstruments(token);
                        thankYouMessage = getResources().getString(R.string.play_store_purchase_brass_message);
                        break;
                    default:
                        break;
                }
            } else {
                // handle error
                Toast.makeText(AppUtils.context, R.string.error_play_store_connect, Toast.LENGTH_LONG).show();
            }
            // These three steps run whatever the result was. updateUi sees the new unlock state at
            // once, the processing dialog opened in onClick is closed, and the message is shown.
            updateUi();
            showProgressDialog("");
            showThankYouDialog(thankYouMessage);
        }
    };
    /**
     * Completes the batch consumption started by the inventory listener. Each item is unlocked the
     * same way as a single purchase, but one shared message covers the whole batch.
     */
    private final IabHelper.ConsumeMultiListener consumeMultiListener = new IabHelper.ConsumeMultiListener() {
        @Override
        public void onConsumeMultiFinished(List<ModuleEntry> itemInfos, List<ErrorCode> results) {
            if (billingHelper == null) return;

            // A single generic text is used here because the batch may hold several products.
            String thankYouMessage = getResources().getString(R.string.play_store_pending_processed);

            // itemInfos and results are read as parallel lists, so results.get(i) is the outcome
            // for itemInfos.get(i). An item whose consumption failed is skipped without a message,
            // and an unknown SKU matches no case.
            for (int i = 0; i < itemInfos.size(); ++i) {
                ModuleEntry info = itemInfos.get(i);
                ErrorCode result = results.get(i);
                if (result.isSuccess()) {
                    String sku = info.getSku();
                    String token = info.getToken();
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
            // After the whole batch, the screen is refreshed once, the inventory dialog is closed
            // and the shared message is shown.
            updateUi();
            showProgressDialog("");
            showThankYouDialog(thankYouMessage);
        }
    };

    /**
     * The title string acts as the switch. A non-empty title builds and shows a new blocking
     * dialog, while an empty string dismisses the tracked one. For example, onClick passes the
     * processing text to open the dialog, and the purchase listener later passes "" to close it.
     */
    private void showProgressDialog(String title) {
        if (!title.equals("")) {
            progressDialog = new AppCompatDialog(PlayStoreActivity.this);
            // Android requires a window feature to be requested before content is set, so this
            // call has to come before setContentView.
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.progress_dialog);
            TextView progressTitle = progressDialog.findViewById(R.id.progress_title);
            if (progressTitle != null) {
                progressTitle.setText(title);
            }
            TextView progressText = progressDialog.findViewById(R.id.progress_text);
            if (progressText != null) {
                progressText.setText(getResources().getString(R.string.play_store_wait));
            }
            // Not cancelable, so the user cannot dismiss it while a billing call is pending. Only
            // code closes it.
            progressDialog.setCancelable(false);

            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Returns true only when the payload equals androidId exactly, so a null or different payload
     * gives false. androidId is read in onCreate before billing setup starts, so it is set before
     * any callback can call this.
     */
    private boolean isPurchaseValid(ModuleEntry entry) {
        return androidId.equals(entry.getDeveloperPayload());
    }

    /**
     * The OK button has no listener, so pressing it only closes the dialog.
     */
    private void showThankYouDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PlayStoreActivity.this);
        builder.setTitle(getResources().getString(R.string.play_store_purchase_dialog_title));
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.ok), null);
        Log.d("PlayStoreActivity", "Showing thankYou dialog: " + message);
        builder.create().show();
    }

    /**
     * Rebuilds all eleven product rows from the cached texts and from FeatureUnlocks. It is called
     * from onResume and after each billing result, so it must work before any inventory has
     * arrived. Each row follows the same three steps. For example, if the tuner text is still
     * empty and the tuner is unlocked, the description keeps its layout text, the price and button
     * are hidden, and the purchased marker is shown.
     */
    private void updateUi() {

        // Comparing to "" ignoring case is just an emptiness test. It keeps the layout's own text
        // until the inventory supplies a real one.
        if (!tunerDescription.equalsIgnoreCase("")) {
            TextView description = findViewById(R.id.store_description_tuner);
            description.setText(tunerDescription);
        }
        // The button is enabled only when a price is known and the feature is still locked. While
        // the price is empty, the enabled state is left as the layout set it.
        if (!tunerPrice.equalsIgnoreCase("")) {
            TextView price = findViewById(R.id.store_price_tuner);
            price.setText(tunerPrice);
            View button = findViewById(R.id.store_button_tuner);
            button.setEnabled(!FeatureUnlocks.isTunerUnlocked());
        }
        // Visibility depends only on the unlock state, so it is set even before any price is
        // known. For an unlocked feature the price and button are hidden and the purchased marker
        // appears, and for a locked one the reverse happens.
        findViewById(R.id.store_price_tuner).setVisibility(FeatureUnlocks.isTunerUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_button_tuner).setVisibility(FeatureUnlocks.isTunerUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_tuner_purchased).setVisibility(FeatureUnlocks.isTunerUnlocked() ? View.VISIBLE : View.GONE);

        // The metronome row, and each row after it, repeats the tuner pattern with its own fields,
        // view ids and FeatureUnlocks query.
        if (!metronomeDescription.equalsIgnoreCase("")) {
            TextView description = findViewById(R.id.store_description_metronome);
            description.setText(metronomeDescription);
        }
        if (!metronomePrice.equalsIgnoreCase("")) {
            TextView price = findViewById(R.id.store_price_metronome);
            price.setText(metronomePrice);
            View button = findViewById(R.id.store_button_metronome);
            button.setEnabled(!FeatureUnlocks.isMetronomeUnlocked());
        }
        findViewById(R.id.store_price_metronome).setVisibility(FeatureUnlocks.isMetronomeUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_button_metronome).setVisibility(FeatureUnlocks.isMetronomeUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_metronome_purchased).setVisibility(FeatureUnlocks.isMetronomeUnlocked() ? View.VISIBLE : View.GONE);

        if (!keyboardDescription.equalsIgnoreCase("")) {
            TextView description = findViewById(R.id.store_description_keyboard);
            description.setText(keyboardDescription);
        }
        if (!keyboardPrice.equalsIgnoreCase("")) {
            TextView price = findViewById(R.id.store_price_keyboard);
            price.setText(keyboardPrice);
            View button = findViewById(R.id.store_button_keyboard);
            button.setEnabled(!FeatureUnlocks.isKeyboardUnlocked());
        }
        findViewById(R.id.store_price_keyboard).setVisibility(FeatureUnlocks.isKeyboardUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_button_keyboard).setVisibility(FeatureUnlocks.isKeyboardUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_keyboard_purchased).setVisibility(FeatureUnlocks.isKeyboardUnlocked() ? View.VISIBLE : View.GONE);

        if (!drumLoopsDescription.equalsIgnoreCase("")) {
            TextView description = findViewById(R.id.store_description_drumloops);
            description.setText(drumLoopsDescription);
        }
        if (!drumLoopsPrice.equalsIgnoreCase("")) {
            TextView price = findViewById(R.id.store_price_drumloops);
            price.setText(drumLoopsPrice);
            View button = findViewById(R.id.store_button_drumloops);
            button.setEnabled(!FeatureUnlocks.isDrumLoopsUnlocked());
        }
        findViewById(R.id.store_price_drumloops).setVisibility(FeatureUnlocks.isDrumLoopsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_button_drumloops).setVisibility(FeatureUnlocks.isDrumLoopsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_drumloops_purchased).setVisibility(FeatureUnlocks.isDrumLoopsUnlocked() ? View.VISIBLE : View.GONE);

        if (!toneGeneratorDescription.equalsIgnoreCase("")) {
            TextView description = findViewById(R.id.store_description_tonegenerator);
            description.setText(toneGeneratorDescription);
        }
        if (!toneGeneratorPrice.equalsIgnoreCase("")) {
            TextView price = findViewById(R.id.store_price_tonegenerator);
            price.setText(toneGeneratorPrice);
            View button = findViewById(R.id.store_button_tonegenerator);
            button.setEnabled(!FeatureUnlocks.isToneGeneratorUnlocked());
        }
        findViewById(R.id.store_price_tonegenerator).setVisibility(FeatureUnlocks.isToneGeneratorUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_button_tonegenerator).setVisibility(FeatureUnlocks.isToneGeneratorUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_tonegenerator_purchased).setVisibility(FeatureUnlocks.isToneGeneratorUnlocked() ? View.VISIBLE : View.GONE);

        if (!temperamentsDescription.equalsIgnoreCase("")) {
            TextView description = findViewById(R.id.store_description_temperaments);
            description.setText(temperamentsDescription);
        }
        if (!temperamentsPrice.equalsIgnoreCase("")) {
            TextView price = findViewById(R.id.store_price_temperaments);
            price.setText(temperamentsPrice);
            View button = findViewById(R.id.store_button_temperaments);
            button.setEnabled(!FeatureUnlocks.isTemperamentsUnlocked());
        }
        findViewById(R.id.store_price_temperaments).setVisibility(FeatureUnlocks.isTemperamentsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_button_temperaments).setVisibility(FeatureUnlocks.isTemperamentsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_temperaments_purchased).setVisibility(FeatureUnlocks.isTemperamentsUnlocked() ? View.VISIBLE : View.GONE);

        if (!metronomeSoundsDescription.equalsIgnoreCase("")) {
            TextView description = findViewById(R.id.store_description_metronome_sounds);
            description.setText(metronomeSoundsDescription);
        }
        if (!metronomeSoundsPrice.equalsIgnoreCase("")) {
            TextView price = findViewById(R.id.store_price_metronome_sounds);
            price.setText(metronomeSoundsPrice);
            View button = findViewById(R.id.store_button_metronome_sounds);
            button.setEnabled(!FeatureUnlocks.isMetronomeSoundsUnlocked());
        }
        findViewById(R.id.store_price_metronome_sounds).setVisibility(FeatureUnlocks.isMetronomeSoundsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_button_metronome_sounds).setVisibility(FeatureUnlocks.isMetronomeSoundsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_metronome_sounds_purchased).setVisibility(FeatureUnlocks.isMetronomeSoundsUnlocked() ? View.VISIBLE : View.GONE);

        if (!keyboardSoundsDescription.equalsIgnoreCase("")) {
            TextView description = findViewById(R.id.store_description_keyboard_sounds);
            description.setText(keyboardSoundsDescription);
        }
        if (!keyboardSoundsPrice.equalsIgnoreCase("")) {
            TextView price = findViewById(R.id.store_price_keyboard_sounds);
            price.setText(keyboardSoundsPrice);
            View button = findViewById(R.id.store_button_keyboard_sounds);
            button.setEnabled(!FeatureUnlocks.isKeyboardSoundsUnlocked());
        }
        findViewById(R.id.store_price_keyboard_sounds).setVisibility(FeatureUnlocks.isKeyboardSoundsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_button_keyboard_sounds).setVisibility(FeatureUnlocks.isKeyboardSoundsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_keyboard_sounds_purchased).setVisibility(FeatureUnlocks.isKeyboardSoundsUnlocked() ? View.VISIBLE : View.GONE);

        if (!stringInstrumentsDescription.equalsIgnoreCase("")) {
            TextView description = findViewById(R.id.store_description_string_instruments);
            description.setText(stringInstrumentsDescription);
        }
        if (!stringInstrumentsPrice.equalsIgnoreCase("")) {
            TextView price = findViewById(R.id.store_price_string_instruments);
            price.setText(stringInstrumentsPrice);
            View button = findViewById(R.id.store_button_string_instruments);
            button.setEnabled(!FeatureUnlocks.isStringInstrumentsUnlocked());
        }
        findViewById(R.id.store_price_string_instruments).setVisibility(FeatureUnlocks.isStringInstrumentsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_button_string_instruments).setVisibility(FeatureUnlocks.isStringInstrumentsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_string_instruments_purchased).setVisibility(FeatureUnlocks.isStringInstrumentsUnlocked() ? View.VISIBLE : View.GONE);

        if (!woodwindDescription.equalsIgnoreCase("")) {
            TextView description = findViewById(R.id.store_description_woodwind_instruments);
            description.setText(woodwindDescription);
        }
        if (!woodwindPrice.equalsIgnoreCase("")) {
            TextView price = findViewById(R.id.store_price_woodwind_instruments);
            price.setText(woodwindPrice);
            View button = findViewById(R.id.store_button_woodwind_instruments);
            button.setEnabled(!FeatureUnlocks.isWoodwindInstrumentsUnlocked());
        }
        findViewById(R.id.store_price_woodwind_instruments).setVisibility(FeatureUnlocks.isWoodwindInstrumentsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_button_woodwind_instruments).setVisibility(FeatureUnlocks.isWoodwindInstrumentsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_woodwind_instruments_purchased).setVisibility(FeatureUnlocks.isWoodwindInstrumentsUnlocked() ? View.VISIBLE : View.GONE);

        // A new product needs its own block like this one. It also needs a view id in the layout,
        // an SKU in the setup list, entries in both consume switches and a case in onClick.
        if (!brassDescription.equalsIgnoreCase("")) {
            TextView description = findViewById(R.id.store_description_brass_instruments);
            description.setText(brassDescription);
        }
        if (!brassPrice.equalsIgnoreCase("")) {
            TextView price = findViewById(R.id.store_price_brass_instruments);
            price.setText(brassPrice);
            View button = findViewById(R.id.store_button_brass_instruments);
            button.setEnabled(!FeatureUnlocks.isBrassInstrumentsUnlocked());
        }
        findViewById(R.id.store_price_brass_instruments).setVisibility(FeatureUnlocks.isBrassInstrumentsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_button_brass_instruments).setVisibility(FeatureUnlocks.isBrassInstrumentsUnlocked() ? View.GONE : View.VISIBLE);
        findViewById(R.id.store_brass_instruments_purchased).setVisibility(FeatureUnlocks.isBrassInstrumentsUnlocked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends every buy button to onClick. It runs on each resume, and setOnClickListener replaces
     * any earlier listener, so binding again does not add duplicates.
     */
    private void bindClickListeners() {
        findViewById(R.id.store_button_tuner).setOnClickListener(this);
        findViewById(R.id.store_button_metronome).setOnClickListener(this);
        findViewById(R.id.store_button_keyboard).setOnClickListener(this);
        findViewById(R.id.store_button_drumloops).setOnClickListener(this);
        findViewById(R.id.store_button_tonegenerator).setOnClickListener(this);
        findViewById(R.id.store_button_temperaments).setOnClickListener(this);
        findViewById(R.id.store_button_metronome_sounds).setOnClickListener(this);
        findViewById(R.id.store_button_keyboard_sounds).setOnClickListener(this);
        findViewById(R.id.store_button_string_instruments).setOnClickListener(this);
        findViewById(R.id.store_button_woodwind_instruments).setOnClickListener(this);
        findViewById(R.id.store_button_brass_instruments).setOnClickListener(this);
    }

    /**
     * The purchase flow started in onClick returns here, and the helper turns that result into a
     * call to the purchase listener. Only results the helper does not claim reach the default
     * handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * finish is called after the default back handling, which closes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    /**
     * Turns the pressed button into its SKU. An id that matches no case returns before the
     * progress dialog opens, so no purchase starts.
     */
    @Override
    public void onClick(View view) {

        String sku;

        switch (view.getId()) {
            case R.id.store_button_tuner:
                sku = "de.bridalix.mobiletuner.tuner";
                break;
            case R.id.store_button_metronome:
                sku = "de.bridalix.mobiletuner.metronome";
                break;
            case R.id.store_button_keyboard:
                sku = "de.bridalix.mobiletuner.keyboard";
                break;
            case R.id.store_button_tonegenerator:
                sku = "de.bridalix.mobiletuner.tonegenerator";
                break;
            case R.id.store_button_drumloops:
                sku = "de.bridalix.mobiletuner.drumloops";
                break;
            case R.id.store_button_metronome_sounds:
                sku = "de.bridalix.mobiletuner.metronomesounds";
                break;
            case R.id.store_button_keyboard_sounds:
                sku = "de.bridalix.mobiletuner.keyboardsounds";
                break;
            case R.id.store_button_temperaments:
                sku = "de.bridalix.mobiletuner.temperaments";
                break;
            case R.id.store_button_string_instruments:
                sku = "de.bridalix.mobiletuner.stringinstruments";
                break;
            case R.id.store_button_woodwind_instruments:
                sku = "de.bridalix.mobiletuner.woodwindinstruments";
                break;
            case R.id.store_button_brass_instruments:
                sku = "de.bridalix.mobiletuner.brassinstruments";
                break;
            default:
                return;
        }

        // launch the play store
        showProgressDialog(getResources().getString(R.string.play_store_wait_processing));
        // androidId goes along as the developer payload, and isPurchaseValid checks it when the
        // purchase or a later inventory query comes back. The number 10101 is the request code
        // handed to the helper for this purchase.
        billingHelper.launchPurchase(this, sku, 10101, purchaseListener, androidId);
    }

    /**
     * Sets up the toolbar, reads the device id and starts billing setup. Inventory is queried only
     * once setup reports success.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_store);

        // Set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_play_store);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The device id is read through AppUtils.context before setContext(this) runs below, so it
        // uses whatever context AppUtils already held.
        androidId = Settings.Secure.getString(AppUtils.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // create new billing helper
        billingHelper = new IabHelper(this, FeatureUnlocks.getLicenseKey());
        // Helper debug output is turned off.
        billingHelper.enableDebugLogging(false);

        // start SetUp with google play store
        billingHelper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onIabSetupFinished(ErrorCode result) {
                // If setup fails, the user sees a toast and nothing is queried. skuList stays
                // null, the texts stay empty, and no progress dialog has been opened yet.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Toast.makeText(AppUtils.context, R.string.error_play_store_connect, Toast.LENGTH_LONG).show();
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                // update for all sku´s
                skuList = new ArrayList<>();
                // This list must hold the same SKUs that the inventory listener reads, the consume
                // switches unlock and onClick launches.
                skuList.add("de.bridalix.mobiletuner.brassinstruments");
                skuList.add("de.bridalix.mobiletuner.drumloops");
                skuList.add("de.bridalix.mobiletuner.keyboard");
                skuList.add("de.bridalix.mobiletuner.keyboardsounds");
                skuList.add("de.bridalix.mobiletuner.metronome");
                skuList.add("de.bridalix.mobiletuner.metronomesounds");
                skuList.add("de.bridalix.mobiletuner.stringinstruments");
                skuList.add("de.bridalix.mobiletuner.temperaments");
                skuList.add("de.bridalix.mobiletuner.tonegenerator");
                skuList.add("de.bridalix.mobiletuner.tuner");
                skuList.add("de.bridalix.mobiletuner.woodwindinstruments");
                // The inventory dialog opens just before the query, and the inventory or batch
                // consume listener closes it.
                showProgressDialog(getResources().getString(R.string.play_store_wait_inventory));
                billingHelper.queryInventory(true, skuList, inventoryListener);
            }
        });

        // From here on, toasts shown through AppUtils.context use this activity.
        AppUtils.setContext(this);
    }

    @Override
    public void onDestroy() {
        // Any dialog still showing is closed here, and any error from closing it is ignored. The
        // helper is then released and set to null, which makes every pending billing callback
        // return at its first check.
        super.onDestroy();

        // close opened dialog
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // Ignore
        }

        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

    }

    /**
     * AppUtils handles the menu item first, and then the default handling still runs, so the
     * home/up action keeps working.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass this to the AppUtils function and get sure that it is called
        AppUtils.handleMenuItem(item, this, R.id.nav_help);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // If the shared context was cleared, AppUtils is set up again on the application context.
        // Then the rows are refreshed from the current unlock state and the buttons are bound
        // again, so a feature unlocked elsewhere shows up before the inventory arrives.
        super.onResume();

        // Check if AppUtils was destroyed
        if (AppUtils.context == null) {
            AppUtils.setContext(getApplication());
            AppUtils.initialize();
        }
        AppUtils.resume();

        updateUi();

        bindClickListeners();
    }
}
