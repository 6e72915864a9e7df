/*
 * Registers a call-state listener the first time any broadcast reaches this receiver. Later
 * broadcasts in the same process return early, because the static field is already set.
 */
package com.melretec.hometheatreclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class ServiceReceiver extends BroadcastReceiver {
    /** The one listener of the process, registered by the first broadcast. */
    static MyPhoneStateListener phoneListener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (phoneListener != null) {
            return;
        }
        // The application context is passed so the long-lived listener does not keep the
        // broadcast's context.
        phoneListener = new MyPhoneStateListener(context.getApplicationContext());
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
