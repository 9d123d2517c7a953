/*
 * Runs the tuner screen. It asks for the microphone permission, checks the tuner licence or trial,
 * and on each resume starts an audio engine plus a background PitchTask that loops until
 * cancelled. Each pass of that loop analyses the engine's window into one shared PitchState,
 * copies the values into a new PitchState2 and publishes it. applyReading then updates the note
 * texts, the nine deviation icons, the volume readout and the optional signal, spectrum, partials
 * and strobe views on the UI thread, and fades the reading out once readings stop carrying a note.
 * onPause cancels the task and resets the engine, so each onResume builds a new engine, PitchState
 * and task from the Settings2 values current at that moment.
 */
package de.bridalix.mobiletuner.activities;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.audio.AudioSignalProcessor;
import de.bridalix.mobiletuner.audio.SignalProcessor;
import de.bridalix.mobiletuner.purchase.FeatureUnlocks;
import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.Settings2;
import de.bridalix.mobiletuner.spectrum.NoteUpdater;
import de.bridalix.mobiletuner.spectrum.PitchState;
import de.bridalix.mobiletuner.spectrum.PitchState2;
import de.bridalix.mobiletuner.spectrum.SpectrumAnalyzer;
import de.bridalix.mobiletuner.tuning.TuningTables;
import de.bridalix.mobiletuner.views.PartialsView;
import de.bridalix.mobiletuner.views.SignalView;
import de.bridalix.mobiletuner.views.SpectrumView;
import de.bridalix.mobiletuner.views.StrobeView;

import java.util.Locale;

public class TunerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * for any other code go to the superclass.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;
    private static final String[] recordAudioPermissions = {Manifest.permission.RECORD_AUDIO};
    private TextView noteUpperPostfixText;
    private TextView noteLowerPostfixText;
    private TextView volumeValueText;
    private TextView volumeDbText;
    private TextView clippingIndicator;
    private TextView gainText;
    private ImageView deviationMinus4Icon;
    private ImageView deviationMinus3Icon;
    private ImageView deviationMinus2Icon;
    private ImageView deviationMinus1Icon;
    private ImageView deviationZeroIcon;
    private ImageView deviationPlus1Icon;
    private ImageView deviationPlus2Icon;
    private ImageView deviationPlus3Icon;
    private ImageView deviationPlus4Icon;
    private ImageView micIcon;
    private AppCompatSeekBar sensitivitySeekBar;
    private AppCompatSeekBar gainSeekBar;
    private CardView signalCard;
    private CardView spectrumCard;
    private CardView partialsCard;
    private CardView strobeCard;
    private SignalView signalView;
    private SpectrumView spectrumView;
    private PartialsView partialsView;
    private StrobeView strobeView;
    /**
     * Fades the eight reading texts from alpha 1 to 0 and the mic icon from 0 to 1 together, after
     * a 500 ms delay and over 2000 ms; it is built once in initViews.
     */
    private AnimatorSet fadeAnimatorSet;
    /**
     * True while a note reading is on screen. applyReading starts the fade only while this is true
     * and then clears it, so the fade runs once per loss of signal, and full alpha is restored
     * only while it is false.
     */
    private boolean animating;
    private View rootLayout;
    /**
     * Result of the last permission check in onResume, or of the permission dialog; onResume
     * starts tuning only when it is true.
     */
    private boolean micPermissionGranted;
    /**
     * Set true in initViews. After a denial it takes the rationale flag, and while it is false
     * onResume does not call hasRecordPermission, so no further request is made.
     */
    private boolean micPermissionChecked;
    private String hzSuffix;
    private String centSuffix;
    /**
     * Set by checkLicense and by the dialog buttons; while it is false, applyReading treats every
     * reading as having no note.
     */
    private boolean licensed;
    /**
     * A new task is created by each startTuning, and onPause cancels it.
     */
    private PitchTask pitchTask;
    /**
     * Replaced by a new engine on every startTuning; it is shared with pitchTask, which drives it,
     * and applyReading reads its volume.
     */
    private SignalProcessor audioEngine;
    private NavigationView navigationView;
    private TextView calibrationText;
    private TextView transpositionText;
    private TextView temperamentText;
    private TextView modeText;
    private TextView frequencyText;
    private TextView targetFrequencyText;
    private TextView deviationHzText;
    private TextView deviationCentText;
    private TextView notePrefixText;
    private TextView noteNameText;

    /**
     * Runs on the UI thread for each published reading. A reading with noteIndex 0 keeps the last
     * texts and only starts the fade. Any other index restores full alpha if needed, writes the
     * four values and the note, and enables the one icon that matches deviationStep. The volume
     * and the chart views are refreshed in both cases.
     */
    private void applyReading(PitchState2 pitchData) {

        // An unlicensed state forces noteIndex to 0 on the caller's object. Every reading is then
        // treated as no signal, so the display fades and the partials and strobe views receive 0.
        if (!licensed) {
            pitchData.noteIndex = 0;
            micIcon.setImageResource(R.drawable.ic_mic_off_black);
            micIcon.setTag("off");
        } else {
            // The tag records the icon state, so the image is swapped back only once after the
            // licence returns. String.valueOf turns a missing tag into "null", which is not "off",
            // so an untagged icon is left as it is.
            if (String.valueOf(micIcon.getTag()).equals("off")) {
                micIcon.setImageResource(R.drawable.ic_mic_black);
                micIcon.setTag("on");
            }
        }
        // All nine icons are cleared first so that at most one is enabled after the step checks
        // below. When noteIndex is 0 they all stay off.
        deviationMinus4Icon.setEnabled(false);
        deviationMinus3Icon.setEnabled(false);
        deviationMinus2Icon.setEnabled(false);
        deviationMinus1Icon.setEnabled(false);
        deviationZeroIcon.setEnabled(false);
        deviationPlus1Icon.setEnabled(false);
        deviationPlus2Icon.setEnabled(false);
        deviationPlus3Icon.setEnabled(false);
        deviationPlus4Icon.setEnabled(false);

        if (pitchData.noteIndex == 0) {
            // The fade starts only when it is not already running and a reading was showing, so
            // repeated empty readings do not restart it.
            if (!fadeAnimatorSet.isStarted() && animating) {
                fadeAnimatorSet.start();
                animating = false;
            }
        } else {
            // A running fade is cancelled first so that it stops changing the alphas set below.
            if (fadeAnimatorSet.isStarted()) {
                fadeAnimatorSet.cancel();
            }

            // animating is false before the first note and after a fade has started, so the texts
            // become fully visible again and the mic icon is hidden only on the first reading
            // after a gap.
            if (!animating) {

                notePrefixText.setAlpha(1.0f);
                noteNameText.setAlpha(1.0f);
                noteUpperPostfixText.setAlpha(1.0f);
                noteLowerPostfixText.setAlpha(1.0f);
                frequencyText.setAlpha(1.0f);
                targetFrequencyText.setAlpha(1.0f);
                deviationHzText.setAlpha(1.0f);
                deviationCentText.setAlpha(1.0f);
                micIcon.setAlpha(0.0f);

            }

            animating = true;
            frequencyText.setText(String.format(Locale.getDefault(), Settings2.frequencyFormat, pitchData.frequency) + this.hzSuffix);
            targetFrequencyText.setText(String.format(Locale.getDefault(), Settings2.frequencyFormat, pitchData.targetFrequency) + this.hzSuffix);
            // The Hz deviation is measured minus target, so 442.0 Hz against a 440.0 Hz target
            // shows 2.0 in the frequency format, and a flat note shows a negative value.
            deviationHzText.setText(String.format(Locale.getDefault(), Settings2.frequencyFormat, pitchData.frequency - pitchData.targetFrequency) + this.hzSuffix);
            // Cents use the same number format as the frequencies.
            deviationCentText.setText(String.format(Locale.getDefault(), Settings2.frequencyFormat, pitchData.deviationCents) + this.centSuffix);
            noteNameText.setText(pitchData.note.name);
            // Styles 1 and 2 show a prefix, using alternateUpperPostfix or alternatePrefix
            // respectively. Styles 3 and 4 drop the prefix, and any other value also drops it and
            // swaps the upper and lower postfixes.
            if (Settings2.notationStyle == 1) {
                notePrefixText.setText(pitchData.note.prefix);
                noteUpperPostfixText.setText(pitchData.note.alternateUpperPostfix);
                noteLowerPostfixText.setText(pitchData.note.lowerPostfix);
            } else if (Settings2.notationStyle == 2) {
                notePrefixText.setText(pitchData.note.alternatePrefix);
                noteUpperPostfixText.setText(pitchData.note.upperPostfix);
                noteLowerPostfixText.setText(pitchData.note.lowerPostfix);
            } else if (Settings2.notationStyle == 3 || Settings2.notationStyle == 4) {
                notePrefixText.setText("");
                noteUpperPostfixText.setText(pitchData.note.upperPostfix);
                noteLowerPostfixText.setText(pitchData.note.lowerPostfix);
            } else {
                notePrefixText.setText("");
                noteUpperPostfixText.setText(pitchData.note.lowerPostfix);
                noteLowerPostfixText.setText(pitchData.note.upperPostfix);
            }
            // Steps outside the range are clamped onto the outer icons, so -6 lights the
            // minus-four icon and 5 lights the plus-four icon.
            if (pitchData.deviationStep <= -4) {
                deviationMinus4Icon.setEnabled(true);
            } else if (pitchData.deviationStep == -3) {
                deviationMinus3Icon.setEnabled(true);
            } else if (pitchData.deviationStep == -2) {
                deviationMinus2Icon.setEnabled(true);
            } else if (pitchData.deviationStep == -1) {
                deviationMinus1Icon.setEnabled(true);
            } else if (pitchData.deviationStep == 0) {
                deviationZeroIcon.setEnabled(true);
            } else if (pitchData.deviationStep == 1) {
                deviationPlus1Icon.setEnabled(true);
            } else if (pitchData.deviationStep == 2) {
                deviationPlus2Icon.setEnabled(true);
            } else if (pitchData.deviationStep == 3) {
                deviationPlus3Icon.setEnabled(true);
            } else if (pitchData.deviationStep >= 4) {
                deviationPlus4Icon.setEnabled(true);
            }
        }

        // The volume in dB is shown right-aligned in two characters. Values below -3 use the
        // primary colour and -3 and above are red; the clipping label appears only above 0, so 0
        // is red without clipping and 1 shows it.
        volumeValueText.setText(String.format("%2s", audioEngine.volumeDb));
        if (audioEngine.volumeDb < -3) {
            volumeValueText.setTextColor(ContextCompat.getColor(AppUtils.context, R.color.colorPrimary));
            volumeDbText.setTextColor(ContextCompat.getColor(AppUtils.context, R.color.colorPrimary));
        } else {
            volumeValueText.setTextColor(ContextCompat.getColor(AppUtils.context, R.color.red));
            volumeDbText.setTextColor(ContextCompat.getColor(AppUtils.context, R.color.red));
        }
        if (audioEngine.volumeDb > 0) {
            clippingIndicator.setVisibility(View.VISIBLE);
        } else {
            clippingIndicator.setVisibility(View.INVISIBLE);
        }

        // The null checks skip views that onDestroy has cleared. postInvalidate only schedules a
        // redraw, and views whose flag is off are not redrawn.
        if (signalView != null && Settings2.showSignalView)
            signalView.postInvalidate();

        if (spectrumView != null && Settings2.showSpectrumView)
            spectrumView.postInvalidate();

        if (partialsView != null && Settings2.showPartialsView) {
            // noteIndex is copied so the partials and strobe views can tell an empty reading from a
            // real one.
            partialsView.noteIndex = pitchData.noteIndex;
            partialsView.postInvalidate();
        }

        if (strobeView != null && Settings2.showStrobeView) {
            // The cents, step and note index are copied from this snapshot before the redraw is
            // scheduled.
            strobeView.cents = pitchData.deviationCents;
            strobeView.deviationStep = pitchData.deviationStep;
            strobeView.noteIndex = pitchData.noteIndex;

            strobeView.postInvalidate();
        }
    }

    /**
     * Looks up every view once and keeps the references in fields, wires both seek bars to
     * Settings2, and builds the fade animation. onCreate calls it once, before onResume reads any
     * of these fields.
     */
    private void initViews() {

        // topline text views
        calibrationText = (TextView) findViewById(R.id.tuner_calibration);
        transpositionText = (TextView) findViewById(R.id.tuner_transposition);
        temperamentText = (TextView) findViewById(R.id.tuner_temperament);
        modeText = (TextView) findViewById(R.id.tuner_mode);

        // main values
        notePrefixText = (TextView) findViewById(R.id.tuner_note_prefix);
        noteNameText = (TextView) findViewById(R.id.tuner_note_name);
        noteUpperPostfixText = (TextView) findViewById(R.id.tuner_note_upper_postfix);
        noteLowerPostfixText = (TextView) findViewById(R.id.tuner_note_lower_postfix);
        frequencyText = (TextView) findViewById(R.id.tuner_frequency);
        targetFrequencyText = (TextView) findViewById(R.id.tuner_target_frequency);
        deviationHzText = (TextView) findViewById(R.id.tuner_deviation_hz);
        deviationCentText = (TextView) findViewById(R.id.tuner_deviation_cent);

        gainText = (TextView) findViewById(R.id.tuner_gain);
        clippingIndicator = (TextView) findViewById(R.id.tuner_clipping);
        micIcon = (ImageView) findViewById(R.id.tuner_icon_mic);

        // initialize additional text views
        volumeValueText = (TextView) findViewById(R.id.tuner_vol_val);
        volumeDbText = (TextView) findViewById(R.id.tuner_vol_db);

        deviationMinus4Icon = (ImageView) findViewById(R.id.tuner_deviation_m4);
        deviationMinus3Icon = (ImageView) findViewById(R.id.tuner_deviation_m3);
        deviationMinus2Icon = (ImageView) findViewById(R.id.tuner_deviation_m2);
        deviationMinus1Icon = (ImageView) findViewById(R.id.tuner_deviation_m1);
        deviationZeroIcon = (ImageView) findViewById(R.id.tuner_deviation_0);
        deviationPlus1Icon = (ImageView) findViewById(R.id.tuner_deviation_p1);
        deviationPlus2Icon = (ImageView) findViewById(R.id.tuner_deviation_p2);
        deviationPlus3Icon = (ImageView) findViewById(R.id.tuner_deviation_p3);
        deviationPlus4Icon = (ImageView) findViewById(R.id.tuner_deviation_p4);

        sensitivitySeekBar = (AppCompatSeekBar) findViewById(R.id.tuner_sensitivity_seekbar);
        if (sensitivitySeekBar != null) {
            // The bar has 432 steps. The same constant appears in the listener below and in the
            // inverse mapping in onResume, so all three must change together.
            sensitivitySeekBar.setMax(432);
        }
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress 432 gives exp(13.122) and progress 0 gives exp(18.463), so moving the bar
            // right lowers the stored value; progress 216 gives exp(15.7925). The listener also
            // fires when onResume calls setProgress, not only when the user drags the bar.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                // map the seekbar position onto an exponential sensitivity scale
                Settings2.sensitivity = (float) Math.exp(13.122f + (432 - progress) * 5.341f / 432);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        gainSeekBar = (AppCompatSeekBar) findViewById(R.id.tuner_gain_seekbar);
        if (gainSeekBar != null) {
            // Progress from 0 to 100 is stored as the gain and shown 50 lower, so the label reads
            // from -50 dB to 50 dB; progress 62 shows 12 dB.
            gainSeekBar.setMax(100);
        }
        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                Settings2.gain = progress;
                gainText.setText(getResources().getString(R.string.tuner_gain) + " "
                        + (Settings2.gain - 50) + " dB");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The label is set once here from the stored gain, because the listener runs only when the
        // progress changes.
        gainText.setText(getResources().getString(R.string.tuner_gain) + " "
                + (Settings2.gain - 50) + " dB");

        // initialize views
        signalCard = (CardView) findViewById(R.id.cardview_tuner_signal_view);
        signalView = (SignalView) findViewById(R.id.tuner_signal_view);
        spectrumCard = (CardView) findViewById(R.id.cardview_tuner_spectrum_view);
        spectrumView = (SpectrumView) findViewById(R.id.tuner_spectrum_view);
        partialsCard = (CardView) findViewById(R.id.cardview_tuner_partials_view);
        partialsView = (PartialsView) findViewById(R.id.tuner_partials_view);
        strobeCard = (CardView) findViewById(R.id.cardview_tuner_strobe_view);
        strobeView = (StrobeView) findViewById(R.id.tuner_strobe_view);

        // create animations
        final ObjectAnimator animNotePrefix = ObjectAnimator.ofFloat(notePrefixText, "alpha", 1f, 0f);
        final ObjectAnimator animNoteName = ObjectAnimator.ofFloat(noteNameText, "alpha", 1f, 0f);
        final ObjectAnimator animNoteUpperPostfix = ObjectAnimator.ofFloat(noteUpperPostfixText, "alpha", 1f, 0f);
        final ObjectAnimator animNoteLowerPostfix = ObjectAnimator.ofFloat(noteLowerPostfixText, "alpha", 1f, 0f);
        final ObjectAnimator animFrequency = ObjectAnimator.ofFloat(frequencyText, "alpha", 1f, 0f);
        final ObjectAnimator animTargetFrequency = ObjectAnimator.ofFloat(targetFrequencyText, "alpha", 1f, 0f);
        final ObjectAnimator animDeviationHz = ObjectAnimator.ofFloat(deviationHzText, "alpha", 1f, 0f);
        final ObjectAnimator animDeviationCent = ObjectAnimator.ofFloat(deviationCentText, "alpha", 1f, 0f);
        final ObjectAnimator animMicOnOff = ObjectAnimator.ofFloat(micIcon, "alpha", 0f, 1f);

        // group all animations in one so they run together
        fadeAnimatorSet = new AnimatorSet();
        fadeAnimatorSet.playTogether(animMicOnOff, animNotePrefix, animNoteName, animNoteLowerPostfix, animNoteUpperPostfix, animFrequency, animTargetFrequency, animDeviationHz, animDeviationCent);
        fadeAnimatorSet.setDuration(2000);
        fadeAnimatorSet.setStartDelay(500);
        // No reading has been shown yet, so the first empty reading does not start the fade.
        animating = false;

        // initialize some strings and default values
        hzSuffix = getResources().getString(R.string.hz);
        centSuffix = getResources().getString(R.string.cent_sign);
        // Lets onResume run the permission check on the first resume.
        micPermissionChecked = true;
    }

    /**
     * Called from onResume once the permission is granted. When the new engine has no recorder,
     * nothing is started and the error dialog is shown instead.
     */
    private void startTuning() {

        // create the audio input engine
        audioEngine = new AudioSignalProcessor();
        if (audioEngine.recorder != null) {

            // initialize the data buffer for the input stream
            final PitchState pitchState = new PitchState(audioEngine.bufferSize);
            audioEngine.process();

            // this background thread will continuously pull pitch data from the input engine
            pitchTask = new PitchTask();
            // Both fields must be set before execute, because the loop reads them and not the
            // execute arguments, which are empty here.
            pitchTask.audioEngine = audioEngine;
            pitchTask.pitchState = pitchState;
            pitchTask.execute();

            // initialize the views with the new data
            if (Settings2.showSignalView) {
                signalView.signal = audioEngine.sampleBuffer;
            }
            if (Settings2.showSpectrumView) {
                spectrumView.spectrum = pitchState.spectrumHistory;
                spectrumView.peaks = pitchState.shortPeaks;
            }
            if (Settings2.showPartialsView) {
                partialsView.partials = pitchState.chromaBins;
            }
        } else {
            showMicError();
        }
    }

    /**
     * The tuner is licensed when it is unlocked or trial uses remain. With zero or fewer
     * remaining, a purchase dialog is shown and licensed keeps its old value until a button sets
     * it false. For a new activity the field is already false, so readings show no note while the
     * dialog is open. The method returns before any button is pressed.
     */
    private void checkLicense() {
        if (FeatureUnlocks.isTunerUnlocked()) {
            licensed = true;
        } else {
            final int trialLeft = FeatureUnlocks.getTrialRemaining();
            if (trialLeft <= 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.buy_tuner);
                builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        licensed = false;
                        AppUtils.openPurchasePage(TunerActivity.this);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        licensed = false;
                    }
                });
                builder.show();
            } else {
                // A positive trial count is shown as a toast that puts the number between two
                // localised strings.
                Resources res = AppUtils.context.getResources();
                String trialString = res.getString(R.string.trial_using_in_trial_mode) + " "
                        + trialLeft + " " + res.getString(R.string.trial_remaining);
                AppUtils.showToast(new Toast(this), this, trialString);
                licensed = true;
            }
        }
    }

    /**
     * Shown when startTuning finds no recorder. Pressing OK marks the tuner unlicensed, shows the
     * mic-off icon and hides the clipping label.
     */
    private void showMicError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.error_no_mic);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                licensed = false;
                micIcon.setImageResource(R.drawable.ic_mic_off_black);
                clippingIndicator.setVisibility(View.INVISIBLE);
            }
        });
        builder.show();
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts a request and
     * returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    private boolean hasRecordPermission() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestRecordPermission();
            return false;
        } else {
            return true;
        }
    }

    private void requestRecordPermission() {
        // When the platform says a rationale should be shown, the request waits until the user
        // taps OK on an indefinite snackbar; otherwise the system dialog is requested at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO)) {
            Snackbar.make(rootLayout, R.string.permission_rationale_mic,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(TunerActivity.this,
                            recordAudioPermissions, REQUEST_RECORD_AUDIO);
                }
            }).show();
        } else {
            ActivityCompat.requestPermissions(this, recordAudioPermissions,
                    REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Navigation is handled by AppUtils, with the tuner item passed as the current screen.
        return AppUtils.handleNavigationItem(item, this, R.id.nav_tuner);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, so Back leaves the screen only when the drawer is
        // already closed.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so that it applies to the layout inflated below.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_tuner);
        rootLayout = findViewById(R.id.layout_tuner);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_tuner);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            // Marks the first menu item as the current screen; onResume marks it again.
            navigationView.getMenu().getItem(0).setChecked(true);
        }

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_tuner);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(TunerActivity.this, PreferenceActivity.class);
                    intent.putExtra("key", "tuner");
                    startActivity(intent);
                }
            });
        }
        // Views are bound here, before onResume reads and resets them.
        initViews();
        AppUtils.setContext(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_tuner, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        // These views are nulled after super.onDestroy. applyReading checks them for null and
        // skips them if a reading still arrives.
        super.onDestroy();
        // hint to the garbage collector
        signalView = null;
        strobeView = null;
        partialsView = null;
        spectrumView = null;
        System.runFinalization();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the settings item sets an intent, and home calls onBackPressed. Every item id,
        // known or not, is reported as handled by returning true.
        Intent intent = null;

        switch (item.getItemId()) {

            case R.id.nav_tuner_settings:
                intent = new Intent(this, PreferenceActivity.class);
                intent.putExtra("key", "tuner");
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        if (intent != null) {
            // Settings opens with fade-in and fade-out animations, while the floating button
            // starts the same screen without them.
            startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(
                    this, R.anim.fade_in, R.anim.fade_out).toBundle());
        }

        return true;
    }

    @Override
    protected void onPause() {
        // The task and engine exist only if tuning started. cancel(true) also interrupts the loop
        // thread, which stops at its next isCancelled check, and then the engine is reset.
        if (audioEngine != null && audioEngine.recorder != null) {
            pitchTask.cancel(true);
            audioEngine.reset();
        }
        AppUtils.pause();
        AppUtils.setContext(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // Only a single granted result counts as success. An empty result, as when the request
            // is interrupted, falls into the denial branch.
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Granting does not start tuning here; onResume starts it while
                // micPermissionGranted is true.
                AppUtils.showToast(null, this, R.string.permission_mic_granted);
                micPermissionGranted = true;
                micIcon.setImageResource(R.drawable.ic_mic_black);
            } else {
                // A false rationale flag stops onResume from asking again, so the request is not
                // repeated on every resume.
                micPermissionChecked = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO);
                Snackbar.make(rootLayout, R.string.permission_mic_not_granted,
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                micPermissionGranted = false;
                            }
                        }).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no stored context, the application context is set and AppUtils is initialised
        // before AppUtils.resume runs.
        if (AppUtils.context == null) {
            AppUtils.setContext(this.getApplication());
            AppUtils.initialize();
        }

        AppUtils.resume();

        // The licence is checked before startTuning, so the first reading sees the flag set here;
        // in the purchase dialog case the flag changes only when a button is pressed.
        checkLicense();

        // The && short-circuits: while micPermissionChecked is false, hasRecordPermission is not
        // called and no request is made.
        micPermissionGranted = (micPermissionChecked && hasRecordPermission());

        if (!micPermissionGranted) {
            micIcon.setImageResource(R.drawable.ic_mic_off_black);
        }

        if (navigationView != null) {
            navigationView.getMenu().getItem(0).setChecked(true);
        }

        // Inverse of the sensitivity mapping in initViews. A sensitivity of exp(15.7925) gives
        // (15.7925 - 13.122) * 432 / 5.341 = 216, so the progress is 432 - 216 = 216. Math.abs
        // folds values below exp(13.122) back into the range instead of giving a progress above
        // 432.
        int progress = 432 - (int) Math.abs(Math.round((Math.log(Settings2.sensitivity) - 13.122f) * 432 / 5.341f));
        sensitivitySeekBar.setProgress(progress);

        gainSeekBar.setProgress(Settings2.gain);

        // Each card follows its Settings2 flag, and GONE removes it from the layout. startTuning
        // gives data only to the views whose flag is set.
        if (Settings2.showSignalView) {
            signalCard.setVisibility(CardView.VISIBLE);
        } else {
            signalCard.setVisibility(CardView.GONE);
        }

        if (Settings2.showSpectrumView) {
            spectrumCard.setVisibility(CardView.VISIBLE);
        } else {
            spectrumCard.setVisibility(CardView.GONE);
        }

        if (Settings2.showPartialsView) {
            partialsCard.setVisibility(CardView.VISIBLE);
        } else {
            partialsCard.setVisibility(CardView.GONE);
        }

        if (Settings2.showStrobeView) {
            strobeCard.setVisibility(CardView.VISIBLE);
        } else {
            strobeCard.setVisibility(CardView.GONE);
        }

        // The topline is refreshed from Settings2 on every resume. The mode line joins the array
        // entry with the name that TuningTables localises.
        if (calibrationText != null)
            calibrationText.setText(String.format(Settings2.frequencyFormat + this.hzSuffix, Settings2.referenceFrequency));
        if (modeText != null)
            modeText.setText(getResources().getStringArray(R.array.modes)[Settings2.mode] + TuningTables.getLocalizedName(Settings2.mode));
        if (temperamentText != null)
            temperamentText.setText(getResources().getStringArray(R.array.temperaments)[Settings2.temperament]);
        if (transpositionText != null)
            transpositionText.setText(AppUtils.formatTransposition(Settings2.transposition));
        // Reading texts and deviation icons are cleared, so no value from before the pause stays
        // visible until a note arrives.
        if (frequencyText != null)
            frequencyText.setText("");
        if (targetFrequencyText != null)
            targetFrequencyText.setText("");
        if (deviationHzText != null)
            deviationHzText.setText("");
        if (deviationCentText != null)
            deviationCentText.setText("");
        if (noteNameText != null)
            noteNameText.setText("");
        if (notePrefixText != null)
            notePrefixText.setText("");
        if (noteUpperPostfixText != null)
            noteUpperPostfixText.setText("");
        if (noteLowerPostfixText != null)
            noteLowerPostfixText.setText("");

        if (deviationMinus4Icon != null)
            deviationMinus4Icon.setEnabled(false);
        if (deviationMinus3Icon != null)
            deviationMinus3Icon.setEnabled(false);
        if (deviationMinus2Icon != null)
            deviationMinus2Icon.setEnabled(false);
        if (deviationMinus1Icon != null)
            deviationMinus1Icon.setEnabled(false);
        if (deviationZeroIcon != null)
            deviationZeroIcon.setEnabled(false);
        if (deviationPlus1Icon != null)
            deviationPlus1Icon.setEnabled(false);
        if (deviationPlus2Icon != null)
            deviationPlus2Icon.setEnabled(false);
        if (deviationPlus3Icon != null)
            deviationPlus3Icon.setEnabled(false);
        if (deviationPlus4Icon != null)
            deviationPlus4Icon.setEnabled(false);

        // Tuning starts last, after all the views and settings above are in place, and only when
        // the permission check passed.
        if (micPermissionGranted) {
            startTuning();
        }
    }

    /**
     * Each loop iteration copies the fields of the shared pitchState into a fresh PitchState2.
     * The UI thread therefore gets a snapshot while the next iteration overwrites pitchState. The
     * note field is copied by reference.
     */
    public class PitchTask extends AsyncTask<PitchState, PitchState2, Void> {
        /**
         * Both fields are set by startTuning before execute. The loop reads them and not the
         * execute arguments, which are empty.
         */
        public SignalProcessor audioEngine;
        public PitchState pitchState;

        /**
         * Loops until the task is cancelled and times each pass in milliseconds into
         * pitchState.processingTime. The order matters: the engine prepares its window, the
         * spectrum is computed into pitchState, and note info is derived from it before the values
         * are copied. The same pitchState is reused on every pass, and the method returns null
         * only after cancellation.
         */
        protected Void detectPitch(PitchState... states) {
            while (!isCancelled()) {
                final long startTime = System.currentTimeMillis();
                this.audioEngine.prepare();
                SpectrumAnalyzer.computeSpectrum(this.audioEngine.window, this.audioEngine.sampleRate, this.pitchState);
                NoteUpdater.updateNoteInfo(this.pitchState);
                this.pitchState.processingTime = (int) (System.currentTimeMillis() - startTime);
                PitchState2 reading = new PitchState2();
                // deviationLevel is published as deviationStep and detectedFrequency as frequency;
                // a noteIndex of 0 is what applyReading treats as a reading with no note.
                reading.deviationStep = this.pitchState.deviationLevel;
                reading.deviationCents = this.pitchState.deviationCents;
                reading.frequency = this.pitchState.detectedFrequency;
                reading.noteIndex = this.pitchState.noteIndex;
                reading.note = this.pitchState.noteInfo;
                reading.targetFrequency = this.pitchState.targetFrequency;
                publishProgress(reading);
            }
            return null;
        }

        /**
         * Called on the UI thread through onProgressUpdate. publishProgress passes a single
         * reading, so only the first element is used.
         */
        protected void handleProgress(PitchState2... readings) {
            TunerActivity.this.applyReading(readings[0]);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void handlePostExecute(Void result) {
            super.onPostExecute(result);
        }

        protected void handleCancelled(Void result) {
            super.onCancelled(result);
        }

        /**
         * AsyncTask's background entry point hands over to the loop. The remaining overrides
         * forward to the handle methods, which call the superclass versions.
         */
        protected Void doInBackground(PitchState... pitchStateArr) {
            return detectPitch(pitchStateArr);
        }

        protected void onProgressUpdate(PitchState2... readings) {
            handleProgress(readings);
        }

        /**
         * The loop ends only through cancellation, so when it finishes AsyncTask calls onCancelled
         * rather than onPostExecute.
         */
        protected void onPostExecute(Void result) {
            handlePostExecute(result);
        }

        protected void onCancelled(Void result) {
            handleCancelled(result);
        }
    }
}
