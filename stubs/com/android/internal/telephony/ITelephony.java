// Stand-in for the phone's hidden telephony interface, declaring the hang-up that ForegroundService calls.
package com.android.internal.telephony;

public interface ITelephony {

	boolean endCall();
}
