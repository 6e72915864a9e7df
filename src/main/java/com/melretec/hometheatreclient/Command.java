package com.melretec.hometheatreclient;

/**
 * The server's commands; the id is the number sent as "command".
 */
public enum Command {
    MoviesList(1),
    SeriesList(2),
    Run(3),
    PlayPause(4);

    private final int id;

    Command(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
