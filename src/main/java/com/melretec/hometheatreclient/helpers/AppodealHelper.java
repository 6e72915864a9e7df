/*
 * Holds a single public, mutable static string field that serves as an application key.
 */
package com.melretec.hometheatreclient.helpers;

public class AppodealHelper {
    public static String APP_KEY = "YOUR_APPODEAL_APP_KEY";
}
