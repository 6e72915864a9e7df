/*
 * Builds an HTTP client that gives up after 5 s when connecting and after 10 s of waiting for
 * data, and that sends plain http to the given port.
 */
package com.melretec.hometheatreclient.helpers;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebClientDevWrapper {
    /**
     * Both values are milliseconds, as HttpConnectionParams expects.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int SOCKET_TIMEOUT = 10000;

    public static HttpClient getNewHttpClient(int port) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        DefaultHttpClient client = new DefaultHttpClient(params);
        // The port given here is the scheme's default, used for any http target that names no
        // port.
        client.getConnectionManager().getSchemeRegistry()
                .register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
        return client;
    }
}
