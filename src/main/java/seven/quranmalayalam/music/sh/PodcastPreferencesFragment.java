/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * equal to its selected entry. The play-mode summary is set in onResume. Later changes reach
 * onSharedPreferenceChanged, which is registered on the default SharedPreferences in onResume and
 * removed in onPause, so updates arrive only while the fragment is resumed.
 */
package seven.quranmalayalam.music.sh;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	// PREFERENCES
	
	private ListPreference playModePreference;
	
	// LIFE CYCLE
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			
		// Create the PreferenceScreen and attach it to the preference manager.
		
		addPreferencesFromResource(R.xml.podcast_preferences);
		
		// SET FIELDS.
		
		playModePreference = (ListPreference) findPreference(PodcastPreferences.PREF_DEFAULT_PLAY_MODE);
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// SET SUMMARIES.
		
		playModePreference.setSummary(playModePreference.getEntry().toString());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	// INTERFACE IMPLEMENTATIONS - OnSharedPreferenceChangeListener
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		// findPreference returns null for a key not on this screen, and the instanceof check then
		// skips it along with preferences that are not lists.
		Preference pref = findPreference(key);
		
		if (pref instanceof ListPreference) {
			
			ListPreference listPref = (ListPreference) pref;
			// getEntry gives the display text for the value just stored.
			pref.setSummary(listPref.getEntry());
		}
	}
}
