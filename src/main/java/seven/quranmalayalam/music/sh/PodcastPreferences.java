/*
 * Hosts the preferences screen: onCreate inflates the layout, puts a PodcastPreferencesFragment
 * into podcast_pref_content, and installs the toolbar as the action bar with an Up button that
 * finishes the activity. The static getDefaultPlayMode reads the default SharedPreferences, the
 * same file the fragment listens on, and falls back to STREAM when the play-mode key is absent.
 */
package seven.quranmalayalam.music.sh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	// VIEWS.
	
	protected Toolbar toolbar;
	
	// STATIC METHODS
	
	public static PlayMode getDefaultPlayMode(Context context) {
	
		PlayMode pm = PlayMode.STREAM;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 

		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string names no PlayMode
			// constant.
			pm = PlayMode.valueOf(prefs.getString(
					PREF_DEFAULT_PLAY_MODE, 
					pm.name()));
		}
		
		return pm;
	}

    // LIFE CYCLE EVENTS
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // SET THE LAYOUT FOR THIS ACTIVITY.
        
        setContentView(R.layout.podcast_preferences_layout);

        // SHOW THE PREFERENCES FRAGMENT.
        
        getSupportFragmentManager()
           .beginTransaction()
           .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
           .commit();
        
		// SET UP THE TOOL BAR.

		toolbar = findViewById(R.id.toolbar);
		// setSupportActionBar runs only when the layout contains a toolbar; if no action bar
		// results, the block below is skipped.
		if (toolbar != null) {
		
			setSupportActionBar(toolbar);
		}

		// SET UP THE ACTION BAR.
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
		
			actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
		}
	 }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		
		// finish closes the screen, and the item still goes to super, whose result is returned.
		if (itemId == android.R.id.home) {

			// Respond to the action bar's Up/Home button.
			
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onResume() {
    	
    	super.onResume();
    }


    @Override
    protected void onStart() {

    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	
    	super.onStop();
		
		// Runs after super.onStop, passing this activity.
		AdLoader.onActivityStop(this);
    }

    
    // CONSTANTS
    
    public static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
}
