/*
 * Reacts to settings changes: a new repository URL empties the commit database, and a change to
 * the service switch or its interval starts or stops UpdateService to match the switch.
 */
package ch.codelabs.gitter;

import android.content.*;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings: a new URL deletes the commits; the update service follows its settings. */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals(getString(R.string.pref_repository_url))) {
			CommitDbAdapter db = new CommitDbAdapter(this).open();
			// Emptying the table drops the latest stored hash, so the next refresh reads the new
			// feed from its top, up to the fetch limit.
			db.clearDatabase();
			db.close();
		} else if (key.equals(getString(R.string.pref_service_enabled))
				|| key.equals(getString(R.string.pref_service_update_interval))) {
			Intent service = new Intent(this, UpdateService.class);
			if (UpdateService.isOn(this, R.string.pref_service_enabled, R.bool.service_enabled_default))
				startService(service);
			else
				stopService(service);
		}
	}
}
