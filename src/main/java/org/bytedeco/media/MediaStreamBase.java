package org.bytedeco.media;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class holding the stream, video and audio parameters of a media stream.
 */
public abstract class MediaStreamBase {

    /**
     * Checked exception. The two-argument form keeps the underlying cause in the stack trace.
     */
    public static class MediaException extends Exception {
        
        public MediaException(String message) {
            super(message);
        }

        public MediaException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** 
     * List of available media access libraries
     */
    public final static List<String> libraries = new LinkedList<>(Arrays.asList("FFmpeg", "OpenCV"));

    // Stream Parameters

    /** The format of the stream. */
    protected String format;
    protected String filename;

    // Video Parameters

    /** Audio format */
    protected String audioFormat;
    /** The image width, height, stride and depth. */
    protected int imageWidth,  imageHeight,  imageStride,  imageDepth;
    /** The video codec. */
    protected int videoCodec;
    /** The video bit rate. */
    protected int videoBitrate;
    /** The video pixel format, -1 when unset. */
    protected int pixelFormat = -1;
    /** The aspect ratio. */
    protected double aspectRatio;
    /** The frame rate. */
    protected double frameRate;
    /** The video quality, -1 when unset. */
    protected double videoQuality = -1.0;

    // Audio Parameters

    /** The audio bit rate. */
    protected int audioBitrate;
    /** The audio codec. */
    protected int audioCodec;
    /** The number of audio channels. */
    protected int audioChannels;
    /** The audio sample rate. */
    protected int sampleRate;
    /** The audio quality, -1 when unset. */
    protected double audioQuality = -1.0;

    /**
     * False unless a subclass sets it, since nothing in this class writes it.
     */
    protected boolean hasVideo;
    /** The metadata of the stream as a tag-text dictionary. */
    protected HashMap<String,String> metadata = new HashMap<>();

    /**
     * Separate option maps for video, audio and the stream as a whole. All start empty.
     */
    protected HashMap<String,String> videoOptions = new HashMap<>();

    protected HashMap<String,String> audioOptions = new HashMap<>();

    protected HashMap<String,String> options = new HashMap<>();

    /**
     * Per-track metadata, kept apart from the stream-wide metadata map. Starts empty.
     */
    protected HashMap<String,String> videoMetadata = new HashMap<>();

    protected HashMap<String,String> audioMetadata = new HashMap<>();

    /** Current frame number */
    protected int frameNumber = 0;

    /** Current frame timestamp */
    protected long timestamp = 0;

    /**
     * Leaves every parameter at its field default: zero, false, empty maps, or -1 for pixel format
     * and both qualities.
     */
    public MediaStreamBase() {
        ;
    }

    /**
     * Sets the format of the stream.
     *
     * @param format the format of the stream (E.g., "avi", "mp4", etc.)
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Sets the video codec.
     *
     * @param videoCodec the video codec
     */
    public void setVideoCodec(int videoCodec) {
        // Stored as given with no range check, so zero or negative codes are accepted.
        this.videoCodec = videoCodec;
    }

    /**
     * The number of frames per time unit.
     * 
     * @return the frame rate
     */
    public double getFrameRate() {
        return frameRate;
    }

    /**
     * Sets the number of frames per time unit.
     * 
     * @param frameRate a rate for frames per time unit
     */
    public void setFrameRate(double frameRate) {
        // No validation, so a zero or negative rate is stored as given.
        this.frameRate = frameRate;
    }

    /**
     * The audio sample rate.
     * 
     * @param sampleRate the number of samples per audio second and per audio channel
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * The current frame number.
     * 
     * @return the frame sequential number on the stream
     */
    public int getFrameNumber() {
        return frameNumber;
    }
    
    public void setFrameNumber(int frameNumber) {
        // No ordering check, so the counter can be moved backwards or set negative.
        this.frameNumber = frameNumber;
    }
    
    /**
     * The timestamp of the current {@link Frame}, zero if none was set.
     * @return the timestamp of the current {@link Frame}
     */
    
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        // Any value is accepted, and nothing ties it to frameNumber.
        this.timestamp = timestamp;
    }
}
