package de.bridalix.mobiletuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import de.bridalix.mobiletuner.activities.LauncherActivity;
import de.bridalix.mobiletuner.activities.TunerActivity;
import de.bridalix.mobiletuner.database.DatabaseHelper;
import de.bridalix.mobiletuner.errors.IabHelper;
import de.bridalix.mobiletuner.purchase.FeatureUnlocks;
import de.bridalix.mobiletuner.settings.AppInitializer;
import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.Settings2;
import de.bridalix.mobiletuner.stubs.WavMicrophone;
import de.bridalix.mobiletuner.tuning.TemperamentTable;
import de.bridalix.mobiletuner.tuning.TuningTables;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app as a user opens it, for the tests and the start command (AppHost).
 */
public final class AppDriver {
    public static final String DEVICE_ID = "0123456789abcdef";
    private static final Map<Field, Object> initial = new LinkedHashMap<>();
    private static ActivityController<TunerActivity> tuner;

    private AppDriver() {
    }

    /**
     * Robolectric keeps the app's classes, and so their static state, from test to test: this
     * puts the static fields back to their values when the classes were loaded, and sets the
     * device's ANDROID_ID and the microphone permission. A tuner screen still resumed is paused
     * first, which ends its pitch task: AsyncTask runs one task at a time.
     */
    public static void reset() throws Exception {
        if (tuner != null && tuner.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            tuner.pause();
        }
        if (initial.isEmpty()) {
            for (Class<?> type : new Class<?>[]{Settings2.class, AppUtils.class, AppInitializer.class,
                    FeatureUnlocks.class, DatabaseHelper.class, TuningTables.class, TemperamentTable.class,
                    IabHelper.class}) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        initial.put(field, field.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) {
            entry.getKey().set(null, entry.getValue());
            if (entry.getValue() instanceof Map) {
                ((Map<?, ?>) entry.getValue()).clear();
            }
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Idles the main looper (advancing its clock) until the condition holds, at most 20 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The launcher runs the initializer; the tuner screen it opens is started here.
     */
    public static ActivityController<TunerActivity> launch() throws Exception {
        final Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(() -> launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        tuner = Robolectric.buildActivity(TunerActivity.class, next).setup();
        return tuner;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A 16-bit PCM mono WAV of a sine at the given frequency, half of full scale.
     */
    public static WavMicrophone sine(double frequency, double seconds) throws Exception {
        int rate = 44100;
        int count = (int) (seconds * rate);
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * count).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + 2 * count).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(2 * count);
        for (int i = 0; i < count; i++) {
            wav.putShort((short) (16384 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return new WavMicrophone(wav.array());
    }
}
