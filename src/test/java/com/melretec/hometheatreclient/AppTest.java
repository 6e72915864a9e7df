/*
 * Robolectric tests that drive the activities against a fresh TestServer. Each test sets
 * server.answer to the JSON the app should get and acts on the UI. It then checks the form fields
 * the server recorded and the list, toast or started activity the app shows. setUp points the
 * app's settings at the server with the password "secret", and tearDown stops the server. The
 * app's background work is awaited with waitFor, which runs the main looper between checks.
 */
package com.melretec.hometheatreclient;

import static com.melretec.hometheatreclient.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.Map;
import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A list answer with two names; tests check that the list has two items and that item 1 is
     * "b.avi".
     */
    private static final String FILES = "{\"status\":\"OK\",\"fileNames\":[\"a.mkv\",\"b.avi\"]}";
    private TestServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        context = RuntimeEnvironment.getApplication();
        server.useIn(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() runs create, start and resume. A stopped progress wheel is taken to mean that the
     * list request has ended, with or without success.
     */
    private <T extends ListActivity> T startList(Class<T> listClass) throws InterruptedException {
        T activity = Robolectric.buildActivity(listClass).setup().get();
        ProgressWheel wheel = activity.findViewById(R.id.marker_progress);
        waitFor(() -> !wheel.isSpinning());
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only starts that
     * earlier calls have not yet taken. It returns null when there are none.
     */
    private static Class<?> nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    @Test
    public void mainScreenLeadsToMoviesSeriesAndSettings() {
        // Each click is followed at once by nextStarted, so every assertion sees only the activity
        // that click started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.movies_button).performClick();
        assertEquals(MoviesActivity.class, nextStarted(main));
        main.findViewById(R.id.series_button).performClick();
        assertEquals(SeriesActivity.class, nextStarted(main));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class, nextStarted(main));
    }

    @Test
    public void moviesListShowsTheServersFiles() throws Exception {
        server.answer = FILES;
        MoviesActivity activity = startList(MoviesActivity.class);

        // The server is new for each test, so index 0 is the list request this screen sent.
        Map<String, String> request = server.requests.get(0);
        assertEquals(String.valueOf(Command.MoviesList.getId()), request.get("command"));
        assertEquals("secret", request.get("password"));
        assertEquals("false", request.get("recursively"));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The app sends the Wi-Fi MAC address, as Robolectric's Wi-Fi manager reports it, as
        // "identifier".
        assertEquals(wifi.getConnectionInfo().getMacAddress(), request.get("identifier"));
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("b.avi", list.getAdapter().getItem(1));
        // the ad stand-in has no ad, and nothing else opens
        assertNull(nextStarted(activity));
    }

    @Test
    public void tappingASeriesFileRunsItAndOpensTheControlScreen() throws Exception {
        server.answer = FILES;
        SeriesActivity activity = startList(SeriesActivity.class);
        assertEquals(String.valueOf(Command.SeriesList.getId()), server.requests.get(0).get("command"));

        // Set before the tap so that the Run request gets this answer; its Position 1 should come
        // back as the intent's "position" extra.
        server.answer = "{\"status\":\"OK\",\"Position\":1,\"Info\":{\"fileName\":\"b.avi\",\"state\":\"playing\"}}";
        ListView list = activity.findViewById(R.id.list_view);
        // Position 1 is "b.avi", the second name in FILES.
        list.performItemClick(null, 1, 1);
        // the tap does not wait for the server
        assertNull(nextStarted(activity));
        // A one-element array lets the lambda keep the intent. The first non-null read must be
        // kept because reading removes it from the queue.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        // Index 1, because index 0 was the list request.
        Map<String, String> run = server.requests.get(1);
        assertEquals(String.valueOf(Command.Run.getId()), run.get("command"));
        assertEquals("series", run.get("type"));
        assertEquals("b.avi", run.get("fileName"));
        assertEquals("false", run.get("recursively"));
        assertEquals("playing", ControlActivity.fileInfo.get("state"));
        Intent intent = started[0];
        assertEquals(ControlActivity.class, shadowOf(intent).getIntentClass());
        assertEquals(1, intent.getIntExtra("position", -1));
        assertEquals("series", intent.getStringExtra("mediaType"));
    }

    /**
     * Taps the first file and waits until the latest toast text differs from the one before the
     * tap. It then sleeps 300 ms and runs the looper again, so that a control screen started after
     * the toast would still be caught. Two calls in a row that expect the same text would time
     * out, because the text would never change.
     */
    private String runToast(ListActivity activity) throws InterruptedException {
        ((ListView) activity.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        String before = ShadowToast.getTextOfLatestToast();
        waitFor(() -> !Objects.equals(ShadowToast.getTextOfLatestToast(), before));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted(activity));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aFileThatFailsToRunOpensNoControlScreen() throws Exception {
        server.answer = FILES;
        MoviesActivity activity = startList(MoviesActivity.class);
        // An answer with an error field and no status; the test expects the toast to show that
        // text unchanged.
        server.answer = "{\"error\":\"Файл не найден\"}";
        assertEquals("Файл не найден", runToast(activity));
        // With the server stopped, the second tap cannot connect.
        server.stop();
        assertEquals(context.getString(R.string.not_connected_to_server), runToast(activity));
    }

    @Test
    public void playPauseSendsPlayPauseAndShowsTheNewInfo() throws Exception {
        // Put in before the activity is built, because onCreate shows fileInfo at once.
        ControlActivity.fileInfo.put("state", "playing");
        // Position 3 is checked at the end as ": 3" in the text.
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class,
                new Intent(context, ControlActivity.class).putExtra("position", 3)).setup().get();
        TextView info = control.findViewById(R.id.file_info);
        assertTrue(info.getText().toString().contains("state: playing"));

        server.answer = "{\"status\":\"OK\",\"Info\":{\"state\":\"paused\"}}";
        control.findViewById(R.id.play_pause).performClick();
        // the tap does not wait for the server
        assertTrue(info.getText().toString().contains("state: playing"));
        waitFor(() -> info.getText().toString().contains("state: paused"));

        assertEquals(String.valueOf(Command.PlayPause.getId()), server.requests.get(0).get("command"));
        assertTrue(info.getText().toString().contains(": 3"));
    }

    @Test
    public void settingsOpenFromAListAndReachTheNextRequest() throws Exception {
        // Clearing removes the address, port and password that setUp wrote, so this first list has
        // no server to use.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        MoviesActivity movies = startList(MoviesActivity.class);
        shadowOf(movies).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class, nextStarted(movies));

        // setText stores each value in the default shared preferences, where the next list reads
        // them.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("ip_key_pref")).setText("127.0.0.1");
        ((EditTextPreference) settings.findPreference("port_key_pref")).setText(String.valueOf(server.port()));
        ((EditTextPreference) settings.findPreference("pass_key_pref")).setText("other");
        server.answer = FILES;
        startList(MoviesActivity.class);

        // Index 0 holds only if the list opened with cleared settings sent nothing to this server.
        assertEquals("other", server.requests.get(0).get("password"));
    }

    @Test
    public void listScreenTakesTheChosenColourScheme() throws Exception {
        // The test expects the scheme name "SUCCESS" to give the bootstrap library's SUCCESS fill
        // colour on both the progress wheel and the list selector.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_color_scheme", "SUCCESS").commit();
        server.answer = FILES;
        MoviesActivity activity = startList(MoviesActivity.class);

        int success = DefaultBootstrapBrand.SUCCESS.defaultFill(context);
        assertEquals(success, ((ProgressWheel) activity.findViewById(R.id.marker_progress)).getBarColor());
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(success, ((ColorDrawable) list.getSelector()).getColor());
    }

    /**
     * Sets the answer and opens the movie list. It checks that no adapter was set, then returns
     * the latest toast. If a case showed no toast, this would return the previous case's text.
     */
    private String listToast(String answer) throws InterruptedException {
        server.answer = answer;
        ListView list = startList(MoviesActivity.class).findViewById(R.id.list_view);
        assertNull(list.getAdapter());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listErrorsAreShownAsToasts() throws Exception {
        assertEquals("Неверный пароль", listToast("{\"error\":\"Неверный пароль\"}"));
        // An empty body.
        assertEquals(context.getString(R.string.answer_is_empty), listToast(""));
        // A status other than OK with no error field falls back to the common error text.
        assertEquals(context.getString(R.string.common_error), listToast("{\"status\":\"FAIL\"}"));
        // A null MAC address must give the Wi-Fi toast even though the server's answer is good.
        WifiInfo noWifi = ShadowWifiInfo.newInstance();
        shadowOf(noWifi).setMacAddress(null);
        ShadowWifiManager wifi = shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        wifi.setConnectionInfo(noWifi);
        assertEquals(context.getString(R.string.is_wifi_enabled), listToast(FILES));
        // A fresh WifiInfo is put back so that the next case differs only by the missing IP.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance());
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("ip_key_pref").commit();
        assertEquals("Ответ сервера не содержит данных", listToast(FILES));
    }

    @Test
    public void listWithoutFileNamesOrServerGoesBackToMain() throws Exception {
        // Status OK without fileNames gives the incorrect-response toast and a return to the home
        // screen.
        server.answer = "{\"status\":\"OK\"}";
        MoviesActivity activity = startList(MoviesActivity.class);
        assertEquals(context.getString(R.string.incorrect_server_response), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, nextStarted(activity));

        // A server that cannot be reached also leads back to the home screen.
        server.stop();
        activity = startList(MoviesActivity.class);
        assertEquals(context.getString(R.string.not_connected_to_server), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, nextStarted(activity));
    }
}
