/*
 * Walks the view tree depth first from the window's decor view, printing one line per menu row,
 * seek bar or text view; nothing is asserted.
 */
package luffy2712.limitcalltime;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// starts the app as the launcher does, MainActivity, and prints what its screen shows
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getWindow().getDecorView());
	}

	private void print(View view) {
		// ListView is checked before ViewGroup, which it also is, so menu rows come from its
		// adapter and its child views are skipped.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println("[menu] " + list.getAdapter().getItem(i));
			}
		} else if (view instanceof SeekBar) {
			System.out.println("SeekBar: " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax());
		} else if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
