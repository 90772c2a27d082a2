/*
 * Receives the FFmpegPlayer that drives a display; the player's constructor calls it.
 */
package com.sydavel.player;

public interface FFmpegDisplay {
    void setMpegPlayer(FFmpegPlayer player);
}
