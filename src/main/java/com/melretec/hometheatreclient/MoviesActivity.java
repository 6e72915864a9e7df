/*
 * Sets up the list screen to load the movies list, sending type "movies".
 */
package com.melretec.hometheatreclient;

public class MoviesActivity extends ListActivity {

    public MoviesActivity(){
        titleId = R.string.moviesTitle;
        getListCommand = Command.MoviesList;
        type = "movies";
    }
}
