package com.sydavel.player;

/**
 * One stream found in a data source. Native code creates these with the no-argument constructor,
 * sets the fields and posts them as the stream-info event.
 */
public class FFmpegStreamInfo {

    /**
     * The players read ordinal 1 as audio and 2 as video.
     */
    public enum CodecType {
        UNKNOWN, AUDIO, VIDEO, SUBTITLE
    }

    // set by native code
    private int mediaType;
    private int streamNumber;
    private int selectedStream;
    private String streamInfo;

    public CodecType getMediaType() {
        return CodecType.values()[mediaType];
    }

    public int getStreamNumber() {
        return streamNumber;
    }

    /**
     * The stream number in use for this stream's type.
     */
    public int getSelectedStream() {
        return selectedStream;
    }

    /**
     * A label for the track lists.
     */
    public String getStreamInfo() {
        return streamInfo;
    }
}
