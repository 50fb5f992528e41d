/*
 * Opens MainActivity and walks its three-row menu: Call is shown at start, Help replaces it in the
 * content frame, and Message starts its own activity.
 */
package luffy2712.limitcalltime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void menuOpensCallHelpAndMessageScreens() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView menu = (ListView) activity.findViewById(R.id.menu);
		assertEquals(3, menu.getAdapter().getCount());
		assertEquals("Call", menu.getAdapter().getItem(0));
		assertEquals("Message", menu.getAdapter().getItem(1));
		assertEquals("Help", menu.getAdapter().getItem(2));
		// selectItem(0) on first creation has already put the call screen in place.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CallFragment);

		shadowOf(menu).performItemClick(2);
		// The fragment transaction is committed asynchronously, so the main looper must run before
		// the frame holds the help screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HelpFragment);
		assertTrue(activity.findViewById(R.id.ad_view3).isShown());

		// No idle is needed here: the started activity is recorded right away.
		shadowOf(menu).performItemClick(1);
		assertEquals(MessageActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
