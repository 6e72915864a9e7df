/*
 * Sends form-encoded HTTP POST requests to the server whose IP and port are stored in the default
 * shared preferences, and returns the reply parsed as JSON or a JSON object holding a single
 * "error" string taken from a string resource. Every request gets the stored password and the
 * Wi-Fi MAC address as "identifier" added to its parameters, and a command travels as its numeric
 * id under "command". When the caller asks for an update, the reply's "Info" member is turned into
 * a map and stored in ControlActivity.fileInfo. sendCommandWithoutArgs runs send on a worker
 * thread but joins it, so its caller waits until the request finishes.
 */
package com.melretec.hometheatreclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melretec.hometheatreclient.helpers.JSONHelper;
import com.melretec.hometheatreclient.helpers.WebClientDevWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Connector {

    /**
     * Static, so every instance uses the context passed to the most recently constructed
     * Connector.
     */
    private static Context ctx;
    private SharedPreferences prefs = null;

    public Connector(Context ctx){
        Connector.ctx = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Builds a fresh list with only the command id, so the overload below can append password and
     * identifier to it.
     */
    public JSONObject send(Command command, boolean needUpdate) throws IOException {
        List<NameValuePair> pair = new ArrayList<NameValuePair>();
        pair.add(new BasicNameValuePair("command", String.valueOf(command.getId())));

        return send(pair, needUpdate);
    }

    /**
     * Appends to the caller's list, then returns null when no IP is stored, when the response has
     * no entity or when the reply cannot be parsed. Connect timeouts become an error object, and
     * any other IOException reaches the caller.
     */
    public JSONObject send(List<NameValuePair> params,  boolean needUpdate) throws IOException {
        JSONObject jsonResult = null;
        // With no stored password, String.valueOf turns the null into the text "null".
        params.add(new BasicNameValuePair("password", String.valueOf(prefs.getString("pass_key_pref", null))));
        WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String macAddress = wInfo.getMacAddress();
        // Without a MAC address nothing is sent and an error object asking about Wi-Fi is
        // returned.
        if(macAddress == null){
            try {
                return new JSONObject("{\"error\":\"" + ctx.getString(R.string.is_wifi_enabled) + "\"}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        params.add(new BasicNameValuePair("identifier", macAddress));

        // The empty default skips the request entirely, so the method falls through to return
        // null.
        String ipAddress = prefs.getString("ip_key_pref", "");
        // The port is stored as text, so a non-numeric value makes Integer.valueOf throw
        // NumberFormatException, which is not caught here.
        int port = Integer.valueOf(prefs.getString("port_key_pref", "4444"));
        HttpClient httpclient = WebClientDevWrapper.getNewHttpClient(port);

        try {
            if(!ipAddress.isEmpty()) {
                HttpPost httppost = new HttpPost("http://" + ipAddress + ":" + port);
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                Log.d("TCP", "C: Sent.");

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    try {
                        Log.d("TCP", String.valueOf(response.getStatusLine().getStatusCode()));
                        String result = convertStreamToString(instream);
                        Log.d("TCP", result);

                        // An empty body still yields an error object rather than a parse failure.
                        if(result == null || result.isEmpty()){
                            jsonResult = new JSONObject("{\"error\":\"" + ctx.getString(R.string.answer_is_empty) + "\"}");
                            return jsonResult;
                        }

                        jsonResult = new JSONObject(result);
                        // A server "error" is passed through unchanged, and a "status" other than
                        // "OK" becomes the generic error. A reply with no "status" counts as
                        // success.
                        if (jsonResult.has("error")) {
                            return jsonResult;
                        } else if ( jsonResult.has("status") && !"OK".equals(jsonResult.getString("status"))) {
                            jsonResult = new JSONObject("{\"error\":\""+ ctx.getString(R.string.common_error) +"\"}");
                            return jsonResult;
                        }

                        // A reply without "Info" makes get throw JSONException, so the method
                        // returns null.
                        if (needUpdate && !result.isEmpty()) {
                            Object info = jsonResult.get("Info");
                            ControlActivity.fileInfo = JSONHelper.getJsonAsMap(info.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    } finally {
                        // Runs on every path, including the early returns above.
                        instream.close();
                    }

                    return jsonResult;
                }
            }
        } catch (ConnectTimeoutException cte) {
            try {
                return new JSONObject("{\"error\":\""+ ctx.getString(R.string.not_connected_to_server) +"\"}");
            } catch (JSONException e) {
                Log.d("ERROR", "Timeout error. Check server.");
            }
        }
        return null;
    }


    /**
     * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
     * as one token; an empty stream gives "".
     */
    private String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Any exception is only printed. An error object has length 1, so get("Info") throws and the
     * catch swallows it.
     */
    public void sendCommandWithoutArgs(final Command command, final boolean needUpdate) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                JSONObject result = null;
                try {
                    result = send(command, needUpdate);
                    if(needUpdate
                            && result != null
                            && result.length() != 0) {
                        Object info = result.get("Info");
                        ControlActivity.fileInfo = JSONHelper.getJsonAsMap(info.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();

        try {
            // Joining makes the call synchronous. If interrupted, the method returns while the
            // worker may still be running.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
