package seven.quranmalayalam.music.sh;

/**
 * The styleable arrays of the app's custom views.
 */
public class StyleableIds {
	public static class Styleable {
		/**
		 * Index 0 is insetForeground, the scrim drawn over the insets.
		 */
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
