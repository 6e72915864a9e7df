/*
 * Tests the phone-state receiver. With the pause setting on, each ringing call should send one
 * PlayPause and the idle state after it another. A lone idle, or a call with the setting off,
 * should send nothing. setUp starts a fresh server, turns the setting on, clears the receiver's
 * static listener and sends one phone-state broadcast so that a listener is registered before each
 * test.
 */
package com.melretec.hometheatreclient.receivers;

import static com.melretec.hometheatreclient.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.melretec.hometheatreclient.Command;
import com.melretec.hometheatreclient.TestServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {
    private TestServer server;
    private Context context;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // One answer serves every request, since the tests check only the count and the command.
        server.answer = "{\"status\":\"OK\",\"Info\":{\"state\":\"paused\"}}";
        context = RuntimeEnvironment.getApplication();
        server.useIn(context);
        telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        setPauseWhenCalling(true);
        // The field is static, so it would otherwise keep the previous test's value.
        ServiceReceiver.phoneListener = null;
        // the receiver registers its listener, which gets IDLE at once
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setPauseWhenCalling(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pause_when_calling_key", on).commit();
    }

    /** As the phone does: the new state goes to the listeners and comes as a broadcast. */
    private void callState(int state) {
        telephony.setCallState(state, "5550100");
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachCallPausesOnRingingAndResumesOnTheIdleAfterIt() throws Exception {
        // Two calls check that the listener is ready again after each one. sent is 1 then 3 for
        // the ringing request, and 2 then 4 for the idle request.
        for (int call = 1; call <= 2; call++) {
            callState(TelephonyManager.CALL_STATE_RINGING);
            final int sent = 2 * call - 1;
            waitFor(() -> server.requests.size() >= sent);
            // OFFHOOK should send nothing; only the exact count below checks this.
            callState(TelephonyManager.CALL_STATE_OFFHOOK);
            callState(TelephonyManager.CALL_STATE_IDLE);
            waitFor(() -> server.requests.size() >= sent + 1);
        }
        // The sleep lets any late background request arrive, so that an extra send makes the count
        // differ from 4.
        Thread.sleep(1000);

        assertEquals(4, server.requests.size());

        for (Map<String, String> request : server.requests) {
            assertEquals(String.valueOf(Command.PlayPause.getId()), request.get("command"));
        }
    }

    @Test
    public void nothingIsSentForALoneIdleOrWithTheSettingOff() throws Exception {
        // These changes reach only the listeners; no broadcast is sent.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        setPauseWhenCalling(false);
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        // The test checks that nothing arrives, so it waits a fixed time instead of for a
        // condition.
        Thread.sleep(1000);
        assertTrue(server.requests.isEmpty());
    }
}
