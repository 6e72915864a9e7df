/*
 * Sets up the list screen to load the series list, sending type "series".
 */
package com.melretec.hometheatreclient;

public class SeriesActivity extends ListActivity {

    public SeriesActivity() {
        titleId = R.string.seriesTitle;
        getListCommand = Command.SeriesList;
        type = "series";
    }
}
