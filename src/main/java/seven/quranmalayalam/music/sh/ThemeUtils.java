package seven.quranmalayalam.music.sh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values of the current theme.
 */
public class ThemeUtils {

	/**
	 * The resource id (e.g. a style) that the context's theme holds for attr; 0 when unset.
	 */
	public static int resolveThemeAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context with the theme themeResId laid over its own.
	 */
	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text color (the default color of its textColorPrimary); black when the
	 * theme has none.
	 */
	public static int getForegroundColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		ColorStateList colors = a.getColorStateList(0);
		a.recycle();
		return colors != null ? colors.getDefaultColor() : Color.BLACK;
	}
}
