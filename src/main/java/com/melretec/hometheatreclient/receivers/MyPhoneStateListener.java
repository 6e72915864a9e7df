/*
 * Toggles playback around phone calls when the pause_when_calling_key preference is on. On
 * ringing, a background thread sends PlayPause through Connector and sets the static wasCall flag.
 * On the next idle with the flag set, a second PlayPause is sent and the flag is cleared. Each
 * send runs on a new thread, so the callback itself never waits for it. The flag is static, so
 * every instance shares it.
 */
package com.melretec.hometheatreclient.receivers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melretec.hometheatreclient.Command;
import com.melretec.hometheatreclient.Connector;

public class MyPhoneStateListener extends PhoneStateListener {

    /** Whether a ringing call has paused playback. */
    static boolean wasCall = false;
    /**
     * Read on every state change, so turning the setting on or off takes effect from the next call
     * event.
     */
    private SharedPreferences prefs = null;

    Context context;

    public MyPhoneStateListener(Context context) {
        super();
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d("DEBUG", "IDLE");
                // If the preference is switched off while the phone is ringing, wasCall stays true
                // and no resume is sent until an idle with the preference on again.
                if (prefs.getBoolean("pause_when_calling_key", false)
                        && MyPhoneStateListener.wasCall) {
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Connector conn = new Connector(MyPhoneStateListener.this.context);
                                conn.send(Command.PlayPause, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    t.start();
                    // Cleared right after the thread starts, without waiting for the send, so a
                    // failed send is not retried on the next idle.
                    MyPhoneStateListener.wasCall = false;
                }
                break;
            // Answering a call sends nothing; only ringing and idle toggle playback.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("DEBUG", "OFFHOOK");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("DEBUG", "RINGING");
                if (prefs.getBoolean("pause_when_calling_key", false)) {
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Connector conn = new Connector(MyPhoneStateListener.this.context);
                                conn.send(Command.PlayPause, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    t.start();
                    // Set whether or not the send succeeds, so the next idle always sends a toggle
                    // back.
                    MyPhoneStateListener.wasCall = true;
                }
                break;
            default:
                break;
        }
    }
}
