/*
 * Makes the service a foreground service while its start action is handled. The start action posts
 * a notification titled "Call Time Limit" under the shared foreground id. The stop action drops
 * that notification and ends the service.
 */
package luffy2712.limitcalltime;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

// holds the foreground notification id while CallFragment starts or stops ForegroundService
public class ForegroundServiceFake extends Service{

	public static boolean IS_SERVICE_RUNNING = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {
			Notification notification = new NotificationCompat.Builder(this)
					.setContentTitle("Call Time Limit")
					.setSmallIcon(R.drawable.call)
					.build();
			startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
		} else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
			// Passing true removes the notification as well, before stopSelf ends the service.
			stopForeground(true);
			stopSelf();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
