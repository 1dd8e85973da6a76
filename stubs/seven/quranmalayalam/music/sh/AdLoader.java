// A plain stand-in for the ad service, which is not rebuilt here: it shows no ads and never delays the app.
package seven.quranmalayalam.music.sh;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Banner and interstitial ads of the screens. This stand-in has nothing to show.
 */
public class AdLoader {

	/**
	 * Fills the screen's ad layout with a banner. With no ads, the layout is left empty and
	 * hidden.
	 */
	public static void loadBanner(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows an interstitial, then runs next. With no ads, next runs at once.
	 */
	public static void showInterstitial(Activity activity, Runnable next) {
		next.run();
	}

	/**
	 * Called when a screen stops; the ad service would pause its ads here.
	 */
	public static void onActivityStop(Activity activity) {
	}

	/**
	 * Forgets the ad state, e.g. when the app's main screen is left.
	 */
	public static void reset() {
	}
}
