/*
 * Robolectric test that launches the list activity, forces a layout pass on its RecyclerView and
 * checks that it shows exactly one row per entry of the track titles array, each row titled in
 * array order.
 */
package seven.quranmalayalam.music.sh;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private DeviceHost host;

	@Before
	public void setUp() throws Exception {
		host = new DeviceHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void launcherShowsOneRowPerEpisode() {
		Podcast9608 activity = Robolectric.buildActivity(Podcast9608.class).setup().get();
		host.run();

		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		// The RecyclerView creates no rows until it is measured and laid out, so this pass must
		// come before counting children.
		list.layout(0, 0, 1080, 1920);

		String[] titles = activity.getResources().getStringArray(R.array.Podcast9608_track_titles);
		// The child count equals the title count only while every row fits in the 1920-pixel
		// height.
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
	}
}
