package seven.quranmalayalam.music.sh;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The labels of the app's screens.
 */
public class ActivityNames {

	/**
	 * The label of the activity at index of R.array.activity_000_classes (class names relative to
	 * the package). An invalid index, or a class the manifest lacks, gives the app's label.
	 */
	public static String getName(Context context, int index) {
		PackageManager packageManager = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			String packageName = context.getPackageName();
			ComponentName component = new ComponentName(packageName, packageName + "." + classNames[index]);
			try {
				ActivityInfo info = packageManager.getActivityInfo(component, 0);
				return info.loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Falls through to the app's label.
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
