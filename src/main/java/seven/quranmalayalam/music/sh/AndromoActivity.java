package seven.quranmalayalam.music.sh;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Base of the app's screens: checks access, sets the content view and title, and wires the
 * toolbar and the Up button of a child screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Decides whether a screen with the given access type may be opened. Only "none" (no
	 * restriction) lets the screen open.
	 */
	public static class AccessChecker {
		public boolean isAllowed(Activity activity, String accessType) {
			return "none".equals(accessType);
		}
	}

	// HOOKS FOR SUBCLASSES

	/**
	 * True for a screen opened from another one of the app; it gets an Up button.
	 */
	protected abstract boolean isChildActivity();

	public abstract String[] getActivityClassNames();

	protected abstract String getActivityType();

	protected abstract String getActivityTitle();

	protected abstract boolean isAccessAllowed();

	protected abstract void setupContentView();

	public void refreshAds() {
	}

	protected void onPositionChanged(int id, int position) {
	}

	protected void applyThemeColors(int background, int tint) {
	}

	// LIFE CYCLE EVENTS

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectivityHelper.init(this);

		if (!isAccessAllowed()) {
			// The screen is refused. Its content view is still set, because the subclass's
			// onCreate goes on after this returns and looks up its views.
			Toast.makeText(this, R.string.access_denied, Toast.LENGTH_SHORT).show();
			finish();
			setupContentView();
			return;
		}

		setupContentView();
		setTitle(getActivityTitle());
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdLoader.onActivityStop(this);
	}

	// TOOL BAR AND MENU

	/**
	 * Uses the layout's toolbar as the action bar when there is one; a child screen gets Up.
	 */
	protected void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isChildActivity());
		}
	}

	/**
	 * The end of a subclass's onCreateOptionsMenu: true shows the menu.
	 */
	protected boolean onCreateCommonOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes a child screen, which returns to the screen that opened it.
		if (item.getItemId() == android.R.id.home && isChildActivity()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
