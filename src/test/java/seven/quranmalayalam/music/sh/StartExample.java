package seven.quranmalayalam.music.sh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does: the launcher activity Podcast9608 under Robolectric, with
 * DeviceHost doing the device's part. Prints the toolbar title and every row of the episode list,
 * and saves a screenshot to target/podcast9608.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		try (DeviceHost host = new DeviceHost()) {
			Podcast9608 activity = Robolectric.buildActivity(Podcast9608.class).setup().get();
			host.run();

			View root = activity.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 1920);

			System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
						+ "  " + ((TextView) row.findViewById(R.id.row_status)).getText());
			}

			Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/podcast9608.png");
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		}
	}
}
