/*
 * Drives the call-limit screen inside MainActivity through its seek bars, check boxes and
 * Start/Stop button. It checks the intents the screen sends to the services and how it restores
 * settings saved in the "call" preferences. Each seek-bar step is ten seconds, shown as
 * minutes:seconds without zero padding.
 */
package luffy2712.limitcalltime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CallFragmentTest {

	// ForegroundServiceFake is started around ForegroundService with one intent, which ends with the stop action
	private Intent assertStartStop(ShadowApplication app, String action) {
		// Each call pops the next recorded start request, so the three calls pin the order: fake,
		// then real, then fake again.
		Intent fake = app.getNextStartedService();
		assertEquals(ForegroundServiceFake.class.getName(), fake.getComponent().getClassName());
		Intent intent = app.getNextStartedService();
		assertEquals(ForegroundService.class.getName(), intent.getComponent().getClassName());
		assertEquals(action, intent.getAction());
		// Intent keeps Object's equals, so this passes only for the very same object; its action,
		// read afterwards, is the one it ended with.
		assertEquals(fake, app.getNextStartedService());
		assertEquals(Constants.ACTION.STOPFOREGROUND_ACTION, fake.getAction());
		return intent;
	}

	@Test
	public void startAndStopTheLimitService() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		SeekBar sbOut = (SeekBar) activity.findViewById(R.id.sbOut);
		SeekBar sbIn = (SeekBar) activity.findViewById(R.id.sbIn);
		CheckBox cbSpeaker = (CheckBox) activity.findViewById(R.id.cbSpeaker);
		Button btnOK = (Button) activity.findViewById(R.id.btnOK);
		// 150 steps is 1500 s, shown as "25:0"; 7 steps is 70 s, shown as "1:10"; the extras below
		// carry these seconds.
		sbOut.setProgress(150);
		sbIn.setProgress(7);
		assertEquals("25:0", ((TextView) activity.findViewById(R.id.txtOut)).getText().toString());
		assertEquals("1:10", ((TextView) activity.findViewById(R.id.txtIn)).getText().toString());
		// After these clicks speaker mode is off and only the outgoing redial is on, as the
		// cbspeak, cbout and cbin extras confirm.
		cbSpeaker.performClick();
		activity.findViewById(R.id.cbRedialOut).performClick();

		btnOK.performClick();
		Intent start = assertStartStop(app, Constants.ACTION.STARTFOREGROUND_ACTION);
		assertEquals(1500, start.getIntExtra("out", 0));
		assertEquals(70, start.getIntExtra("in", 0));
		assertTrue(start.getBooleanExtra("cbout", false));
		assertFalse(start.getBooleanExtra("cbin", true));
		assertFalse(start.getBooleanExtra("cbspeak", true));
		assertEquals("Stop", btnOK.getText().toString());
		assertFalse(sbOut.isEnabled() || sbIn.isEnabled() || cbSpeaker.isEnabled());

		// The second click sends the stop action through the same fake, real, fake sequence.
		btnOK.performClick();
		assertStartStop(app, Constants.ACTION.STOPFOREGROUND_ACTION);
		assertEquals("Start", btnOK.getText().toString());
		assertTrue(sbOut.isEnabled() && sbIn.isEnabled() && cbSpeaker.isEnabled());
	}

	@Test
	public void reopeningRestoresTheSavedSettings() {
		// Written before the activity starts, so the screen reads them while being created; sb1
		// and sb2 hold the outgoing and incoming steps.
		RuntimeEnvironment.getApplication().getSharedPreferences("call", Context.MODE_PRIVATE).edit()
				.putInt("sb1", 150).putInt("sb2", 120).putBoolean("cbspeak", false)
				.putBoolean("cbin", true).putString("txButton", "Stop").commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		SeekBar sbOut = (SeekBar) activity.findViewById(R.id.sbOut);
		assertEquals(150, sbOut.getProgress());
		assertEquals(120, ((SeekBar) activity.findViewById(R.id.sbIn)).getProgress());
		assertEquals("25:0", ((TextView) activity.findViewById(R.id.txtOut)).getText().toString());
		// 120 steps is 1200 s, shown as "20:0".
		assertEquals("20:0", ((TextView) activity.findViewById(R.id.txtIn)).getText().toString());
		assertFalse(((CheckBox) activity.findViewById(R.id.cbSpeaker)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.cbRedialIn)).isChecked());
		assertEquals("Stop", ((Button) activity.findViewById(R.id.btnOK)).getText().toString());
		// A saved "Stop" label means a running limit, so the settings controls come back disabled.
		assertFalse(sbOut.isEnabled() || activity.findViewById(R.id.cbRedialOut).isEnabled());
	}
}
