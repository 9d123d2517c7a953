/*
 * Sets the app-wide context before anything reads settings, then re-posts one Runnable every 50 ms
 * on the main thread's Handler until AppInitializer.ready turns true. Only then does the tuner
 * open and this screen finish, so going back does not return to it.
 */
package de.bridalix.mobiletuner.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import de.bridalix.mobiletuner.settings.AppInitializer;
import de.bridalix.mobiletuner.settings.AppUtils;

/**
 * The app's start: hands over the context, runs the initializer and opens the tuner once the
 * preloading is ready.
 */
public class LauncherActivity extends Activity {
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before initialize, which loads the settings through this context.
        AppUtils.setContext(getApplication());
        AppUtils.initialize();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!AppInitializer.ready) {
                    handler.postDelayed(this, 50);
                    return;
                }
                startActivity(new Intent(LauncherActivity.this, TunerActivity.class));
                finish();
            }
        });
    }
}
