/*
 * Hosts SettingsFragment and listens to the default shared preferences. A change to
 * externalStorageLocation reloads XmdsConfig at once. Any other change only sets settingsChanged,
 * which leads to a single reload in onStop.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import scheduling.SettingsFragment;

import uk.org.galrivio.xmds.XmdsConfig;

public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public boolean settingsChanged = false;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// register as a preference change listener
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(this);

		// The fragment replaces the activity's root content view.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(0))
		                    .commit();

		Xibo.markActive();
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// An externalStorageLocation change reloads at once and leaves settingsChanged as it was.
		if (key.equals("externalStorageLocation")) {
			// reload the settings
			XmdsConfig.loadSettings(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()), getApplicationContext(), true);
			return;
		}

		this.settingsChanged = true;
	}

	@Override
	public final void onStart()
	{
		// Clearing the flag on each start means only edits made while visible trigger the reload
		// in onStop.
		this.settingsChanged = false;
		super.onStart();
	}

	@Override
	public final void onStop()
	{
		if (this.settingsChanged) {
			// reload the settings
			XmdsConfig.loadSettings(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()), getApplicationContext(), true);
			this.settingsChanged = false;
		}
		super.onStop();
	}

	@Override
	public final void onPause() {
		Xibo.lastActivity = null;
		super.onPause();
	}
}
