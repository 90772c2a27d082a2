package com.sydavel.player;

/**
 * Thrown by the native resume, pause and seek when no data source is loaded.
 */
public class NotPlayingException extends Exception {

    public NotPlayingException(String message) {
        super(message);
    }
}
