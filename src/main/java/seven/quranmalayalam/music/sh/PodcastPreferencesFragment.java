package seven.quranmalayalam.music.sh;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast preferences and keeps each list preference's summary showing its chosen value.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	// PREFERENCES
	
	private ListPreference playModePreference;
	
	// LIFE CYCLE
	
	@Override
	public final void a() {
			
		// Create the PreferenceScreen and attach it to the preference manager.
		
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		
		final PreferenceScreen preferenceScreen = this.a_4.a(d_3,
				b());
		PreferenceManager preferenceManager = this.a_4;
		boolean result;
		// Installing the same screen again leaves result false, so nothing is posted. A different
		// screen first has l() called on the old one.
		if (preferenceScreen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = preferenceScreen;
			result = true;
		} else {
			result = false;
		}
		if (result && (preferenceScreen != null)) {
			b = true;
			// The hasMessages check keeps at most one message 1 queued.
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		
		// SET FIELDS.
		
		playModePreference = (ListPreference) b().c(PodcastPreferences.PREF_DEFAULT_PLAY_MODE);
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
		
		playModePreference.a((CharSequence) playModePreference.f().toString());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			
			// Registered here and unregistered in onPause, so callbacks arrive only while the
			// fragment is resumed.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	// INTERFACE IMPLEMENTATIONS - OnSharedPreferenceChangeListener
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		Preference pref = (Preference) a(key);
		
		// Only list preferences get a new summary. Keys with no preference on this screen give
		// null and fail the instanceof test.
		if (pref instanceof ListPreference) {
			
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
