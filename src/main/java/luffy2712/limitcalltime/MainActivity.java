/*
 * Shows a menu list filled from a string-array resource and puts the chosen screen in the content
 * frame. Taps and the first creation both go through selectItem, which either opens a separate
 * activity or replaces the frame's fragment, passing the row as "position".
 */
package luffy2712.limitcalltime;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends FragmentActivity{

	ListView menuList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		menuList = (ListView) findViewById(R.id.menu);
		menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.countries)));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// Only on first creation: after a recreation the fragment manager restores the shown
		// fragment, and selecting again would replace it.
		if (savedInstanceState == null) {
			selectItem(0);
		}
	}

	// 0: Call screen, 1: Message screen, 2: Help screen
	private void selectItem(int position){
		if (position == 1) {
			startActivity(new Intent(this, MessageActivity.class));
			return;
		}
		// Every row other than 0 and 1 gets the help screen.
		Fragment fragment = position == 0 ? new CallFragment() : new HelpFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
}
