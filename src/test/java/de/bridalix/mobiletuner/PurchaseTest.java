/*
 * Covers the purchase and trial rules under Robolectric: the trial count from the installation
 * date, unlocks from the store screen, owned purchases recorded per device, and the helper screen
 * that sets unlocks by hand. Each test starts from reset with the application context set. Tests
 * that need the tuner screen install a generated 440 Hz sine as microphone before launching. Owned
 * purchases only count when recorded for DEVICE_ID, the value reset writes as ANDROID_ID.
 */
package de.bridalix.mobiletuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.bridalix.mobiletuner.activities.HelperActivity;
import de.bridalix.mobiletuner.activities.PlayStoreActivity;
import de.bridalix.mobiletuner.activities.TunerActivity;
import de.bridalix.mobiletuner.errors.IabHelper;
import de.bridalix.mobiletuner.purchase.FeatureUnlocks;
import de.bridalix.mobiletuner.settings.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Product id of the tuner unlock, as passed to recordOwnedPurchase.
     */
    private static final String TUNER = "de.bridalix.mobiletuner.tuner";

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        AppUtils.setContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Formats today minus the given number of days as day.month.year, the form setInstallationDate
     * takes; a negative count gives a future date.
     */
    private static String daysAgo(int days) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN)
                .format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
    }

    private static ActivityController<PlayStoreActivity> openStore() {
        ActivityController<PlayStoreActivity> store = Robolectric.buildActivity(PlayStoreActivity.class).setup();
        // Idling lets work the store posted during setup finish before the test looks at its
        // buttons.
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    @Test
    public void trialToastsItsDaysAndReadsWhileExpiredTrialAsksToBuy() throws Exception {
        // On a fresh install with no date set, the toast reports the full 14 days.
        AppDriver.sine(440, 1.5).install();
        TunerActivity tuner = AppDriver.launch().get();
        assertEquals("You are using the tuner in trial mode: 14 days remaining", ShadowToast.getTextOfLatestToast());
        // A note name appearing shows that the trial tuner reads the microphone.
        AppDriver.waitFor(() -> ((TextView) tuner.findViewById(R.id.tuner_note_name)).length() > 0);

        // Second part: the same start, but with the installation date 14 days back, which uses up
        // the trial.
        AppDriver.reset();
        AppUtils.setContext(RuntimeEnvironment.getApplication());
        FeatureUnlocks.setInstallationDate(daysAgo(14));
        AppDriver.sine(440, 1.5).install();
        TunerActivity expired = AppDriver.launch().get();
        // The expired start shows a dialog asking to buy the tuner; its positive button opens the
        // store.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(expired.getString(R.string.buy_tuner),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayStoreActivity.class.getName(),
                shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        // Waits 1.5 s of wall time, as long as the sine lasts. The note and frequency views must
        // still be empty, so nothing was read while the trial was expired.
        long end = System.currentTimeMillis() + 1500;
        AppDriver.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("", ((TextView) expired.findViewById(R.id.tuner_note_name)).getText().toString());
        assertEquals("", ((TextView) expired.findViewById(R.id.tuner_frequency)).getText().toString());
    }

    @Test
    public void trialRulesAndTheCompleteApp() {
        // With no installation date set, the full 14 days remain; 10 days back leaves 14 - 10 = 4.
        assertEquals(14, FeatureUnlocks.getTrialRemaining());
        FeatureUnlocks.setInstallationDate(daysAgo(10));
        assertEquals(4, FeatureUnlocks.getTrialRemaining());
        // An impossible date such as 31 February counts as an ended trial. A date 30 days in the
        // future gives the full 14, not more.
        FeatureUnlocks.setInstallationDate("31.02.2026");
        assertEquals(0, FeatureUnlocks.getTrialRemaining());
        FeatureUnlocks.setInstallationDate(daysAgo(-30));
        assertEquals(14, FeatureUnlocks.getTrialRemaining());

        assertFalse(FeatureUnlocks.isBrassInstrumentsUnlocked());
        // The complete app also unlocks the single features. lockCompleteApp followed by refresh
        // takes the tuner away again.
        FeatureUnlocks.unlockCompleteApp("token");
        assertTrue(FeatureUnlocks.isBrassInstrumentsUnlocked());
        assertTrue(FeatureUnlocks.isTunerUnlocked());
        FeatureUnlocks.lockCompleteApp();
        FeatureUnlocks.refresh();
        assertFalse(FeatureUnlocks.isTunerUnlocked());
    }

    @Test
    public void aBuyPressEndsUnpaidUnlessATestLetsItThrough() {
        PlayStoreActivity store = openStore().get();
        assertEquals(View.VISIBLE, store.findViewById(R.id.store_button_tuner).getVisibility());
        // Without approval the purchase ends with the general purchase error toast, and nothing is
        // unlocked.
        store.findViewById(R.id.store_button_tuner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(store.getString(R.string.error_play_store_purchase_general), ShadowToast.getTextOfLatestToast());
        assertFalse(FeatureUnlocks.isTunerUnlocked());

        // Once purchases are approved, the next purchase succeeds: the metronome is unlocked, its
        // purchased mark shows and its buy button is gone.
        IabHelper.approvePurchases(true);
        store.findViewById(R.id.store_button_metronome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FeatureUnlocks.isMetronomeUnlocked());
        assertEquals(View.VISIBLE, store.findViewById(R.id.store_metronome_purchased).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.store_button_metronome).getVisibility());
    }

    @Test
    public void ownedPurchasesOfThisDeviceAreUnlockedWhenTheStoreOpens() {
        // The tuner purchase belongs to this device and the temperaments purchase to another, so
        // opening the store unlocks only the tuner.
        IabHelper.recordOwnedPurchase(TUNER, AppDriver.DEVICE_ID);
        IabHelper.recordOwnedPurchase("de.bridalix.mobiletuner.temperaments", "another device");
        PlayStoreActivity store = openStore().get();

        assertTrue(FeatureUnlocks.isTunerUnlocked());
        assertEquals(View.VISIBLE, store.findViewById(R.id.store_tuner_purchased).getVisibility());
        assertFalse(FeatureUnlocks.isTemperamentsUnlocked());
        assertEquals(View.GONE, store.findViewById(R.id.store_temperaments_purchased).getVisibility());
    }

    @Test
    public void ownedPurchasesOfThisDeviceAreUnlockedAtAppStart() throws Exception {
        // The same device rule applies at launch: the brass purchase of this device unlocks, the
        // other device's tuner purchase does not.
        IabHelper.recordOwnedPurchase("de.bridalix.mobiletuner.brassinstruments", AppDriver.DEVICE_ID);
        IabHelper.recordOwnedPurchase(TUNER, "another device");
        AppDriver.launch();

        assertTrue(FeatureUnlocks.isBrassInstrumentsUnlocked());
        assertFalse(FeatureUnlocks.isTunerUnlocked());
    }

    @Test
    public void theHelperScreenSetsUnlocksAndTheInstallationDate() throws Exception {
        ActivityController<HelperActivity> helper = Robolectric.buildActivity(HelperActivity.class).setup();
        ((EditText) helper.get().findViewById(R.id.editTextInstallationsdatum)).setText(daysAgo(20));
        CheckBox temperaments = helper.get().findViewById(R.id.checkBoxStimmungen);
        temperaments.performClick();
        helper.get().findViewById(R.id.checkBoxStrings).performClick();
        helper.get().findViewById(R.id.checkBoxStrings).performClick();
        helper.pause().stop().destroy();

        // After reset the choices are read back from storage: temperaments unlocked, strings not.
        AppDriver.reset();
        AppUtils.setContext(RuntimeEnvironment.getApplication());
        assertTrue(FeatureUnlocks.isTemperamentsUnlocked());
        assertFalse(FeatureUnlocks.isStringInstrumentsUnlocked());
        AppDriver.launch();
        // With 20 days past and the tuner still locked, launch shows the expired-trial dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ActivityController<HelperActivity> again = Robolectric.buildActivity(HelperActivity.class).setup();
        // The temperaments box reopens checked. Ticking the tuner box unlocks the tuner by the
        // time the screen is closed.
        assertTrue(((CheckBox) again.get().findViewById(R.id.checkBoxStimmungen)).isChecked());
        again.get().findViewById(R.id.checkBoxTuner).performClick();
        again.pause().stop().destroy();
        assertTrue(FeatureUnlocks.isTunerUnlocked());
    }
}
