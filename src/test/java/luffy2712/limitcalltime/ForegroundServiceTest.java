/*
 * Runs ForegroundService on its own and feeds it phone-call states through the shadowed
 * TelephonyManager, idling the main looper so the service's listener and timers run. A hang-up
 * shows up as the NoSuchMethodError raised when the service reaches endCall. Idling past a limit
 * without that error therefore proves no timer fired. Proximity readings are pushed through the
 * shadowed sensor manager, and speaker mode is read back from AudioManager.
 */
package luffy2712.limitcalltime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	/**
	 * Starts with no sensors; tests that want proximity add the sensor below before starting the
	 * service, then push readings to its listeners.
	 */
	private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	private ServiceController<ForegroundService> controller;

	// as CallFragment's Start hands it over: limits in seconds, no redial
	private ForegroundService start(int out, int in, boolean cbspeak) {
		Intent intent = new Intent(app, ForegroundService.class).setAction(Constants.ACTION.STARTFOREGROUND_ACTION)
				.putExtra("out", out).putExtra("in", in).putExtra("cbspeak", cbspeak);
		// Creates the service and delivers the intent with flags 0 and start id 1; the controller
		// is kept so a later command reaches the same instance.
		controller = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
		return controller.get();
	}

	private void callState(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		looper.idle();
	}

	// the hang-up is the phone's hidden telephony, which Android 15 lacks: its error shows the timer fired
	private void assertHangsUpAfter(int seconds) {
		// This idle is outside the try, so a timer firing before the last second escapes as an
		// error and fails the test. The next two seconds must then reach endCall: for 40, no
		// hang-up by 39 s and one by 41 s.
		looper.idleFor(Duration.ofSeconds(seconds - 1));
		try {
			looper.idleFor(Duration.ofSeconds(2));
			fail("no hang-up after " + seconds + " s");
		} catch (NoSuchMethodError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("endCall"));
		}
	}

	@Test
	public void limitsACallWithOverlayAndSpeaker() {
		sensors.addSensor(proximity);
		ForegroundService service = start(20, 0, true);
		assertEquals(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, shadowOf(service).getLastForegroundNotificationId());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Call Time Limit", notification.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(service.overlayButton.isAttachedToWindow());
		assertEquals(app.getString(R.string.window), service.overlayButton.getText().toString());
		long now = SystemClock.uptimeMillis();
		service.overlayButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		service.overlayButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 130, 150, 0));
		// The drag from (100,100) to (130,150) moves the overlay window by the same 30 and 50.
		assertEquals(30, service.params.x);
		assertEquals(50, service.params.y);
		assertTrue(sensors.hasListener(service.proximitySensorEventListener));
		// A reading of 0 turns the speaker off and 5 turns it back on.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
		assertFalse(audio.isSpeakerphoneOn());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5}).build());
		assertTrue(audio.isSpeakerphoneOn());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
		// An out limit of 20 hangs up after 30 s, so 29 s stays just short of it.
		looper.idleFor(Duration.ofSeconds(29));

		callState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(service.overlayButton.isAttachedToWindow());
		assertFalse(sensors.hasListener(service.proximitySensorEventListener));
		// Speaker mode is on after the call ends, although the last reading had turned it off.
		assertTrue(audio.isSpeakerphoneOn());
		// A further minute without an endCall error shows the timer ended with the call.
		looper.idleFor(Duration.ofSeconds(60));
	}

	@Test
	public void timersHangUpAtTheLimitOfTheCallsDirection() {
		// RINGING before OFFHOOK makes the call incoming, held to the in limit of 40 s. OFFHOOK
		// straight from IDLE makes it outgoing, and the out limit of 20 ends it after 30 s.
		start(20, 40, false);
		callState(TelephonyManager.CALL_STATE_RINGING);
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertHangsUpAfter(40);
		callState(TelephonyManager.CALL_STATE_IDLE);

		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertHangsUpAfter(30);
		callState(TelephonyManager.CALL_STATE_IDLE);
	}

	@Test
	public void limitZeroArmsNoTimer() {
		start(0, 0, false);
		callState(TelephonyManager.CALL_STATE_RINGING);
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		// 31 minutes pass with no hang-up in either direction, so 0 arms no timer.
		looper.idleFor(Duration.ofMinutes(31));
		callState(TelephonyManager.CALL_STATE_IDLE);
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		looper.idleFor(Duration.ofMinutes(31));
	}

	@Test
	public void noProximitySensorIsToldAndSpeakerStillTurnsOnAtTheEnd() {
		start(20, 0, true);
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals("No Proximity Sensor! Can not active Auto Speaker On/Off", ShadowToast.getTextOfLatestToast());
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(audio.isSpeakerphoneOn());
	}

	@Test
	public void longClickOnTheOverlayLiftsTheLimitForThisCall() {
		sensors.addSensor(proximity);
		ForegroundService service = start(20, 0, true);
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		audio.setSpeakerphoneOn(false);
		// true means the long click was handled; the idle then lets its effects run.
		assertTrue(service.overlayButton.performLongClick());
		looper.idle();
		assertFalse(service.overlayButton.isAttachedToWindow());
		assertFalse(sensors.hasListener(service.proximitySensorEventListener));
		assertTrue(audio.isSpeakerphoneOn());
		// 31 minutes without a hang-up show the limit is lifted; the next call brings the overlay
		// and the 30 s limit back.
		looper.idleFor(Duration.ofMinutes(31));
		callState(TelephonyManager.CALL_STATE_IDLE);

		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(service.overlayButton.isAttachedToWindow());
		assertHangsUpAfter(30);
	}

	@Test
	public void stopActionLeavesTheForegroundAndStops() {
		ForegroundService service = start(20, 0, false);
		controller.withIntent(new Intent(app, ForegroundService.class).setAction(Constants.ACTION.STOPFOREGROUND_ACTION))
				.startCommand(0, 2);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		assertEquals("Stop Limit Call Time", ShadowToast.getTextOfLatestToast());
	}
}
