/*
 * Hosts the app's SettingsFragment in a container below a toolbar. When the user opens a nested
 * preference screen, a new instance of this activity is started with that screen's key in the
 * "key" extra. onCreate turns that extra into the fragment's root-screen argument, so that
 * instance shows only the subscreen. Pause and resume are forwarded to AppUtils, and AppUtils is
 * set up again on resume if its context has been lost.
 */
package de.bridalix.mobiletuner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.fragments.SettingsFragment;
import de.bridalix.mobiletuner.settings.AppUtils;

public class PreferenceActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Open Preferencesettings
     *
     * @param caller     Settingselement
     * @param screenInfo Info Element
     * @return state of function
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen screenInfo) {
        // Each nested screen becomes its own activity on the back stack. Returning true tells the
        // preference library that the navigation has been handled.
        Intent i = new Intent(this, PreferenceActivity.class);
        i.putExtra("key", screenInfo.getKey());
        startActivity(i);
        return true;
    }

    /**
     * Proceed Backbutton action
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare the views for display
        setContentView(R.layout.activity_preferences);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_preferences); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar); // Setting toolbar as the ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On re-creation the fragment manager restores the existing fragment. Adding a new one
        // only when there is no saved state avoids stacking two copies in the container.
        if (savedInstanceState == null) {
            Fragment fragment = new SettingsFragment();
            String key = getIntent().getStringExtra("key");

            if (key != null) {
                Bundle args = new Bundle();
                // This string is the preference library's own argument key for the root screen, so
                // the fragment shows the subscreen named by the key.
                args.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", key);
                fragment.setArguments(args);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.pref_container, fragment);
            transaction.commit();
        }
        // Called on every creation, including after a restore, so AppUtils always refers to the
        // current activity.
        AppUtils.setContext(this);

    }

    /**
     * Sets what happens if menuitem is selected
     *
     * @param item Clicked Element
     * @return state
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.handleMenuItem(item, this, R.id.nav_help); // Menüeintrag "Hilfe" öffnen
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pause application
     */
    @Override
    protected void onPause() {
        // AppUtils is paused before the superclass handles onPause.
        AppUtils.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // AppUtils.context is a static field, so it can be null again after the process has been
        // recreated. In that case it is set from the application context and initialized before
        // resume is called.
        if (AppUtils.context == null) {
            AppUtils.setContext(getApplication());
            AppUtils.initialize();
        }
        AppUtils.resume();
    }
}
