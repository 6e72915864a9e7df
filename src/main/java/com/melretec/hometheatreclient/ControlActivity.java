/*
 * Shows the running file's details and sends play/pause for it. The position line comes from the
 * launching intent's "position" extra, and the other lines come from the static fileInfo map,
 * which other code fills; the tests show a Run or PlayPause answer lands there. A play/pause tap
 * sends PlayPause on a new thread and then redraws on the UI thread. The redraw only reads
 * fileInfo, so it shows new values only once the send has written them.
 */
package com.melretec.hometheatreclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ControlActivity extends Activity {

    /** The running file's info, as the server's last answer gave it. */
    public static HashMap<String, String> fileInfo = new HashMap<String, String>();
    private Connector connection = null;
    private TextView fileInfoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_activity);
        // Must run before playPause, which uses this field from its worker thread.
        connection = new Connector(getBaseContext());
        fileInfoView = findViewById(R.id.file_info);
        showFileInfo();
    }

    public void playPause(View view) {
        // The request runs off the main thread because Android does not allow network calls on the
        // main thread.
        new Thread(new Runnable() {
            public void run() {
                connection.sendCommandWithoutArgs(Command.PlayPause, true);
                // Views may only be changed on the UI thread, so the redraw is posted back there
                // after the send returns.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFileInfo();
                    }
                });
            }
        }).start();
    }

    private void showFileInfo() {
        StringBuilder text = new StringBuilder(getString(R.string.position))
                .append(": ").append(getIntent().getIntExtra("position", 0));
        // HashMap has no defined order, so the info lines may come in any order.
        for (Map.Entry<String, String> entry : fileInfo.entrySet()) {
            text.append('\n').append(entry.getKey()).append(": ").append(entry.getValue());
        }
        fileInfoView.setText(text);
    }
}
