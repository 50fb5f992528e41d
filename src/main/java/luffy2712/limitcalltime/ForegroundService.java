/*
 * Enforces call time limits while running as a foreground service. A start intent stores the
 * limits and flags from its extras, builds one countdown timer per direction and registers a phone
 * state listener. That listener drives each call: ringing marks it incoming, off-hook shows a
 * movable overlay button, optionally hands the speaker to the proximity sensor and starts the
 * matching timer, and idle cancels the timers and undoes the overlay and speaker changes. A
 * finished timer hangs up through the telephony internals, waits three seconds and may redial the
 * newest answered number.
 */
package luffy2712.limitcalltime;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class ForegroundService extends Service{

	private static final String  LOG_TAG = "ForegroundService";
	/**
	 * Per-call state: wasRinging marks an incoming call, wasOffHook a connected one. Both are
	 * reset when the line goes idle.
	 */
	boolean wasRinging = false,wasOffHook = false;
	WindowManager wm;
	WindowManager.LayoutParams params;
	SensorManager mySensorManager;
	Button overlayButton;
	boolean cbOut, cbIn, cbSpeak;
	long timeOut, timeIn;
	CallCountDownTimerIn countDownTimerIn;
	CallCountDownTimerOut countDownTimerOut;
	/**
	 * Read and written by CallFragment to decide whether a click starts or stops the service; the
	 * service itself never changes it.
	 */
	public static boolean IS_SERVICE_RUNNING = false;
	/**
	 * Ticks every second, but onTick does nothing, so only onFinish matters.
	 */
	final long interval = 1 * 1000;
	/**
	 * Set when the overlay is long-clicked during a call, so the idle handler skips the cleanup
	 * the click already did; cleared at idle.
	 */
	boolean click = false;
	
	public ForegroundService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {        	
		if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {
		
			// startForeground runs through showNotification before any other setup.
			showNotification();
			wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			// The overlay is 150 by 100 pixels in a phone-type window drawn over other apps.
			// FLAG_NOT_FOCUSABLE leaves key focus with the app underneath.
			params = new WindowManager.LayoutParams(
					150, 100, WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
					PixelFormat.TRANSLUCENT);
			// One button is reused for every call; it is added at off-hook and removed at idle or
			// on long click.
			overlayButton=new Button(this);
			
			// Limits arrive in seconds; a missing extra gives 0, which stops that direction's
			// timer from ever being started.
			timeOut = intent.getIntExtra("out", 0);
			timeIn = intent.getIntExtra("in", 0);
			cbOut = intent.getBooleanExtra("cbout", false);
			cbIn = intent.getBooleanExtra("cbin", false);
			cbSpeak = intent.getBooleanExtra("cbspeak", false);
		    
		    // The outgoing timer gets 10 extra seconds: a 590 s limit gives (590 + 10) * 1000 =
		    // 600000 ms, while an incoming 590 s limit gives 590000 ms.
		    countDownTimerOut = new CallCountDownTimerOut((timeOut + 10)*1000, interval);
		    countDownTimerIn = new CallCountDownTimerIn((timeIn)*1000, interval);
		    
		    TelephonyManager telephony = (TelephonyManager) 
		    	getSystemService(Context.TELEPHONY_SERVICE);
		    	  // The listener is an inner class, so it reads and changes this service's fields
		    	  // directly.
		    	  MyPhoneStateListener phoneListener=new MyPhoneStateListener(this);
		    	  telephony.listen(phoneListener,
		    	    PhoneStateListener.LISTEN_CALL_STATE);
	    
		} else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
			// true removes the ongoing notification before stopSelf ends the service.
			stopForeground(true);
            stopSelf();
		}
    
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	// shows a draggable overlay button; a long click cancels the limit for the current call
	public void showOverlayButton(){
		overlayButton.setTextSize(11);
        overlayButton.setTextColor(Color.BLACK);
        overlayButton.setText(R.string.window);
        overlayButton.setBackgroundColor(Color.YELLOW);		
        overlayButton.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Set before anything else so the idle handler sees it even when the call was not
				// yet connected.
				click = true;
				// Timers run only after off-hook, and wasRinging selects the incoming timer over
				// the outgoing one.
				if(wasOffHook){
					if(wasRinging){
						countDownTimerIn.cancel();
					}else{
						countDownTimerOut.cancel();
					}
					if(cbSpeak){
						// The sensor listener is removed first so it cannot switch the speaker
						// back off after it is forced on.
						mySensorManager.unregisterListener(proximitySensorEventListener);
						turnOnSpeaker();
					}
				}
				wm.removeView(overlayButton);
				return true;
			}
		});
        
        // Drag support: ACTION_DOWN records the window and touch origins, and each ACTION_MOVE
        // shifts the window by the raw finger delta.
        overlayButton.setOnTouchListener(new View.OnTouchListener() {
        	
    	    private int initialX, initialY;
    	    private float initialTouchX, initialTouchY;

	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		switch (event.getAction()) {
		    		case MotionEvent.ACTION_DOWN:
		    	          initialX = params.x;
		    	          initialY = params.y;
		    	          initialTouchX = event.getRawX();
		    	          initialTouchY = event.getRawY();
		    	          break;
		    	    case MotionEvent.ACTION_MOVE:
		    	         params.x = initialX + (int) (event.getRawX() - initialTouchX);
		    	         params.y = initialY + (int) (event.getRawY() - initialTouchY);	    	         
		    	         wm.updateViewLayout(overlayButton, params);
		    	         break;
	    		}
	    		// Returning false lets the button keep handling the touch itself, which is what
	    		// lets the long click fire.
	    		return false;
	    	}
		});
        // With RIGHT gravity, params.x counts inward from the right edge.
        params.gravity = Gravity.TOP | Gravity.RIGHT;        
      
        params.setTitle("Load Average");
        wm.addView(overlayButton, params);
	}
	
	public class CallCountDownTimerOut extends CountDownTimer {

		public CallCountDownTimerOut(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			Context context = getBaseContext();
			try {
				// Hang-up failures are printed and swallowed so the redial step still runs.
				endCall(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Pauses three seconds on the timer's thread between hanging up and redialing.
				Thread.sleep(3000);
				callRedial();	
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	public class CallCountDownTimerIn extends CountDownTimer {

		public CallCountDownTimerIn(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			Context context = getBaseContext();
			try {
				endCall(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(3000);
				callRedial();	
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
	
	// redials the first answered call found in the call log if redial is enabled for its direction
	private void callRedial(){
		StringBuffer numbers = new StringBuffer();
		StringBuffer types = new StringBuffer();
		// Reads every call log row in the order the provider returns them.
		Cursor managedCursor = getContentResolver().query( CallLog.Calls.CONTENT_URI, null, null, null, null); 			
		int number = managedCursor.getColumnIndex( CallLog.Calls.NUMBER );  
		int type = managedCursor.getColumnIndex( CallLog.Calls.TYPE );
		int duration = managedCursor.getColumnIndex( CallLog.Calls.DURATION);
		// Keeps only outgoing and incoming rows with a duration above zero; missed and other types
		// are skipped.
		while ( managedCursor.moveToNext() )
		{
			  String phNumber = managedCursor.getString( number );
			  String callType = managedCursor.getString( type );
			  String callDuration = managedCursor.getString( duration );
			  int dircode = Integer.parseInt( callType );
			  switch( dircode ) 
			  {
			    	case CallLog.Calls.OUTGOING_TYPE:	        
						if(Integer.parseInt(callDuration) > 0){
							// Numbers and types are appended in step with a ';' after each, so
							// index i of both split arrays refers to the same log row.
							numbers.append( phNumber + ";");
							types.append(callType + ";");
						}	
						break;
					case CallLog.Calls.INCOMING_TYPE:
						if(Integer.parseInt(callDuration) > 0){
							numbers.append( phNumber + ";");
							types.append(callType + ";");
						} 
						break;	
				}     
		}	    
		String[] numberList = numbers.toString().split(";");
		String[] typeList = types.toString().split(";");
		String lastNumber = numberList[0];
        String lastType = typeList[0];
        // The type is compared as text: "2" is CallLog.Calls.OUTGOING_TYPE and "1" is
        // INCOMING_TYPE. A redial happens only when that direction's redial flag is on.
        if(lastType.equals("2") && cbOut){
	    	Intent callIntent = new Intent(Intent.ACTION_CALL);
	        // NEW_TASK is needed to start an activity from a service context; ACTION_CALL places
	        // the call directly.
	        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	        callIntent.setData(Uri.parse("tel:" + lastNumber));
	        startActivity(callIntent);	
        }
        else if(lastType.equals("1") && cbIn){
        	Intent callIntent = new Intent(Intent.ACTION_CALL);
	        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	        callIntent.setData(Uri.parse("tel:" + lastNumber));
	        startActivity(callIntent);	
        }
	}
	
	/**
	 * Without a proximity sensor a toast is shown and the speaker is left as it is for that call.
	 */
	public void turnSensor(){
		  mySensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		  Sensor myProximitySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		  if (myProximitySensor == null ){        
			   Toast.makeText(getBaseContext(), 
			     "No Proximity Sensor! Can not active Auto Speaker On/Off",
			     Toast.LENGTH_SHORT).show();
		  }else{
		   mySensorManager.registerListener(proximitySensorEventListener, 
				 myProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);			   
		  }
	}

	/**
	 * Kept in a field so the same instance that is registered can later be unregistered.
	 */
	SensorEventListener proximitySensorEventListener = new SensorEventListener(){ 
		  @Override
		  public void onAccuracyChanged(Sensor sensor, int accuracy) {
		 
		  }
		 
		  @Override
		  public void onSensorChanged(SensorEvent event) {
		   // phone held to the ear: speaker off, otherwise speaker on
		   if (event.values[0] == 0){
			   
			   turnOffSpeaker();
		   }else{
		    turnOnSpeaker();
		   }
		  }
		};
		
	/**
	 * Uses reflection to call the hidden getITelephony method on the runtime TelephonyManager
	 * class, opening it with setAccessible, and ends the call on the returned object. Any failure
	 * surfaces as an exception to the timer's catch.
	 */
	public void endCall(Context context) throws Exception {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	
		Class c = Class.forName(tm.getClass().getName());
		Method m = c.getDeclaredMethod("getITelephony");
		m.setAccessible(true);
		ITelephony telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
		telephonyService.endCall(); // Hang up
		
	}
	public void turnOnSpeaker(){
		   AudioManager audioManager =
			     (AudioManager)getApplicationContext().getSystemService(
			       Context.AUDIO_SERVICE);
			   audioManager.setSpeakerphoneOn(true);
	}
	 public void turnOffSpeaker(){
		  AudioManager audioManager =
		    (AudioManager)getApplicationContext().getSystemService(
		      Context.AUDIO_SERVICE);
		  audioManager.setSpeakerphoneOn(false);
	 }
	
	private void showNotification(){
	    Intent notificationIntent = new Intent(this, MainActivity.class);
	    notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    // Tapping the notification opens MainActivity in a fresh task, because CLEAR_TASK replaces
	    // any existing one.
	    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	
	    // The launcher-style large icon is scaled to 128 by 128 pixels.
	    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.call);
	    Notification notification = new NotificationCompat.Builder(this)
	            .setContentTitle("Call Time Limit")
	            .setTicker("Call limit")
	            .setContentText("Call Time Limit is running")
	            .setSmallIcon(R.drawable.call)
	            .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
	            .setContentIntent(pendingIntent)
	            .setOngoing(true).build();    
	    startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is start-only and offers no binding.
		return null;
	}
	  
    public class MyPhoneStateListener extends PhoneStateListener{

    	private final Context context;

		public MyPhoneStateListener(Context context) {
			this.context = context;
		}
		@Override
		public void onCallStateChanged(int state,String incomingNumber){
		    super.onCallStateChanged(state, incomingNumber);					    
		    switch(state){
		        case TelephonyManager.CALL_STATE_IDLE:
		          // Cleanup runs only if the call actually connected. Both timers are cancelled,
		          // including the one that never started.
		          if(wasOffHook){
		        	  countDownTimerOut.cancel();
		        	  countDownTimerIn.cancel();
		              if(cbSpeak && !click){
		            	  mySensorManager.unregisterListener(proximitySensorEventListener); 
		            	  turnOnSpeaker();
		              }
		              // A long click has already removed the overlay, so it is removed here only
		              // when click is false.
		              if(!click)
		            	  wm.removeView(overlayButton);
		        	  
		          }
		          click = false;
		          wasRinging = false;
		          wasOffHook = false;
		          break;
		        case TelephonyManager.CALL_STATE_OFFHOOK:
		          // Each off-hook shows the overlay and, with cbSpeak on, starts the proximity
		          // sensor.
		          showOverlayButton();
		          if(cbSpeak){
		        	  turnSensor();
		          }
		          wasOffHook = true;
		          // A call that rang before going off-hook is an answered incoming call; otherwise
		          // it is outgoing. A limit of 0 starts no timer.
		          if(wasRinging){
		            if(timeIn>0){
		            	countDownTimerIn.start();
		            } 
		          }else{
		            if(timeOut>0){
		            	countDownTimerOut.start();
		            }
		          }
		          
		          break;
		        case TelephonyManager.CALL_STATE_RINGING:	 
		          wasRinging = true;
				  break;
		    }
		}

    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      Log.i(LOG_TAG, "In onDestroy");            
      // A toast confirms the stop when the service is destroyed.
      Toast.makeText(this, "Stop Limit Call Time", Toast.LENGTH_SHORT).show();
    }
	
}
