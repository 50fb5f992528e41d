/*
 * Holds the intent action strings and the notification id shared by the fragment, the service and
 * its notification. The fragment toggles the service with the start and stop actions, MAIN_ACTION
 * tags the notification's launch intent, and 99 is the id passed to startForeground.
 */
package luffy2712.limitcalltime;

public class Constants {
	 public interface ACTION {
	        public static String MAIN_ACTION = "luffy2712.limitcalltime.action.main";
	        public static String PREV_ACTION = "luffy2712.limitcalltime.action.prev";
	        public static String PLAY_ACTION = "luffy2712.limitcalltime.action.play";
	        public static String NEXT_ACTION = "luffy2712.limitcalltime.action.next";
	        public static String INIT_ACTION = "luffy2712.limitcalltime.action.init";
	        public static String STARTFOREGROUND_ACTION = "luffy2712.limitcalltime.action.startforeground";
	        public static String STOPFOREGROUND_ACTION = "luffy2712.limitcalltime.action.stopforeground";
	    }

	    public interface NOTIFICATION_ID {
	        public static int FOREGROUND_SERVICE = 99;
	    }
}
