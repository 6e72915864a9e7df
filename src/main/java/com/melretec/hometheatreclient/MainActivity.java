/*
 * Home screen: its two buttons open the movie or the series list, and its options menu opens the
 * settings screen.
 */
package com.melretec.hometheatreclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
    }

    public void openList(View view) {
        // Any view other than movies_button, series_button included, opens SeriesActivity.
        Class<?> listClass = view.getId() == R.id.movies_button ? MoviesActivity.class : SeriesActivity.class;
        startActivity(new Intent(this, listClass));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        // The superclass result is returned even after the settings screen is started.
        return super.onOptionsItemSelected(item);
    }
}
