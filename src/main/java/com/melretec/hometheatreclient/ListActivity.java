/*
 * Abstract base for screens that load a list of names from the server and open ControlActivity for
 * the one tapped. Subclass constructors set titleId, getListCommand and type, which onCreate and
 * the requests read. onCreate sends the list command on a worker thread, converts the reply into
 * an array and fills the ListView on the UI thread; errors appear as a toast, and failed requests
 * redirect to MainActivity. Tapping an item sends the Run command with type and fileName, and a
 * non-negative "Position" in the reply opens ControlActivity with "position" and "mediaType"
 * extras. The stored colour scheme is applied on every onStart.
 */
package com.melretec.hometheatreclient;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.beardedhen.androidbootstrap.api.attributes.BootstrapBrand;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.melretec.hometheatreclient.helpers.AppodealHelper;
import com.melretec.hometheatreclient.helpers.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ListActivity extends Activity {

    /**
     * Written on the list worker thread and read by the UI runnable that thread posts afterwards.
     */
    private String[] lv_arr;
    private Connector connection = null;
    private ListView listView;
    private SharedPreferences prefs = null;
    private ProgressWheel progressWheel;
    /**
     * These three protected fields are filled by subclass constructors, which run before onCreate
     * uses them.
     */
    protected String type;
    protected Command getListCommand;
    protected int titleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);
        setTitle(titleId);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        connection = new Connector(getBaseContext());

        listView = findViewById(R.id.list_view);
        progressWheel = findViewById(R.id.marker_progress);
        // Keeps spinning until the finally block of the list thread stops it.
        progressWheel.spin();

        // The loaded callback below shows an ad as soon as caching finishes, with no user action
        // needed.
        Appodeal.disableLocationPermissionCheck();
        Appodeal.setAutoCache(1, false);
        Appodeal.initialize(this, AppodealHelper.APP_KEY, 4);
        Appodeal.cache(this, 1);
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                Appodeal.show(ListActivity.this, 8);
            }

            @Override
            public void onInterstitialFailedToLoad() {}

            @Override
            public void onInterstitialShown(){}

            @Override
            public void onInterstitialClicked() {}

            @Override
            public void onInterstitialClosed() {}
        });

        // Keeps the network request off the UI thread; every UI change is posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("command", String.valueOf(getListCommand.getId())));
                    // The preference is sent as "true" or "false", defaulting to false.
                    params.add(new BasicNameValuePair("recursively", String.valueOf(prefs.getBoolean("recursively", false))));
                    JSONObject result = connection.send(params, false);

                    // When the reply carries an error, a toast is already posted and the list
                    // stays empty.
                    if ( isErrorToShow(result) ) {
                        return;
                    }

                    lv_arr = JSONHelper.convertJSONStringToStringArray(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(new ArrayAdapter<String>
                                (ListActivity.this, R.layout.file_list_view, R.id.list_content, lv_arr));
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String toastMessage = getString(R.string.incorrect_server_response);
                            redirectToMainWithToast(toastMessage);
                        }
                    });
                    return;

                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String toastMessage = getString(R.string.not_connected_to_server);
                            redirectToMainWithToast(toastMessage);
                        }
                    });

                    e.printStackTrace();
                    return;

                } finally {
                    // The finally block runs on every path, including the early returns, so the
                    // wheel stops whether or not the list loaded.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressWheel.stopSpinning();
                        }
                    });
                }
            }
        }).start();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The displayed string doubles as the file name sent to the server.
                final String fileName = (String) parent.getAdapter().getItem(position);
                final Intent intent = new Intent(ListActivity.this, ControlActivity.class);

                // sendCommandOnClick joins its own worker thread, so calling it from here keeps
                // the UI thread from blocking.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            final int savedPosition = sendCommandOnClick(fileName);
                            // -1 means the request failed and a toast has already been posted.
                            if (savedPosition < 0) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    intent.putExtra("position", savedPosition);
                                    intent.putExtra("mediaType", type);
                                    startActivity(intent);
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running this in onStart reapplies the colour when returning from the settings screen.
        changeColor();
    }

    /**
     * Posting the toast through runOnUiThread lets worker threads call this; returns true so
     * callers can stop.
     */
    private boolean isErrorToShow(JSONObject result) {
        final String error = JSONHelper.getErrorIfExsists(result);
        if ( error != null ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ListActivity.this, error, Toast.LENGTH_LONG).show();
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Shows a toast, so callers post it to the UI thread; starts MainActivity without finishing
     * this activity.
     */
    private void redirectToMainWithToast(String toastMessage) {
        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the server's "Position" for the file, or -1 on any failure. The one-element array
     * lets the inner runnable write the result back, since captured locals must be final, and the
     * join guarantees it is written before being read.
     */
    private int sendCommandOnClick(final String fileName) throws InterruptedException {

        final int[] position = {-1};
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("command", String.valueOf(Command.Run.getId())));
                    params.add(new BasicNameValuePair("recursively", String.valueOf(prefs.getBoolean("recursively", false))));
                    params.add(new BasicNameValuePair("type", type));
                    params.add(new BasicNameValuePair("fileName", fileName));
                    // Passing true makes Connector store the reply's Info map in
                    // ControlActivity.fileInfo before ControlActivity is opened.
                    JSONObject result = connection.send(params, true);

                    if (isErrorToShow(result)) {
                        return;
                    }

                    // A missing "Position" throws JSONException, which leads to the
                    // incorrect-response toast and leaves -1.
                    position[0] = result.getInt("Position");
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only JSON failures are reported as a bad reply; every other
                            // exception is reported as no connection.
                            int messageId = e instanceof JSONException ? R.string.incorrect_server_response : R.string.not_connected_to_server;
                            Toast.makeText(ListActivity.this, messageId, Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
        t.start();
        t.join();
        return position[0];
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void changeColor() {
        // Maps the stored constant name to a brand, defaulting to PRIMARY when nothing is stored.
        BootstrapBrand userColor = DefaultBootstrapBrand.valueOf(prefs.getString("pref_key_color_scheme", "PRIMARY"));
        ActionBar bar = getActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(userColor.defaultFill(getApplicationContext()));
        // getActionBar returns null when the theme has no action bar, so only the list and wheel
        // are coloured then.
        if (bar != null) {
            bar.setBackgroundDrawable(colorDrawable);
        }
        listView.setSelector(colorDrawable);
        progressWheel.setBarColor(userColor.defaultFill(getApplicationContext()));
    }
}
