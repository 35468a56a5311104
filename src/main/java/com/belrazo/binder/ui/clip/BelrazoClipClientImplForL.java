/*
 * Records a View into an MP4 by drawing snapshots of its drawing cache onto a MediaRecorder input
 * surface at a fixed frame rate, then joins the pieces with mp4parser. startRecording sizes the
 * video from the view and from the device's high-quality camcorder profile. Each prepareRecorder
 * call opens one numbered segment file in the cache directory, and pauseRecording and
 * stopRecording close the current segment through stopSegment. stopRecording then records a short
 * silent segment that shows a watermark bitmap from the listener, and after it mergeSegments joins
 * all segments into the target path. All work runs through one Handler, so frames, segment stops
 * and the merge happen on the thread that built this object.
 */
package com.belrazo.binder.ui.clip;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Used on {@link Build.VERSION_CODES#LOLLIPOP} device
 */
public class BelrazoClipClientImplForL implements BelrazoClipClient {

    /**
     * Log output is tagged with the interface class, not with this implementation.
     */
    private final static Logger logger = LoggerFactory.getLogger(BelrazoClipClient.class);

    private int videoWidth;
    private int videoHeight;
    /**
     * Shrink factor applied to the view's pixel size; it starts at 1 and is only ever lowered by
     * startRecording, in steps of 0.1.
     */
    private float scale = 1;
    /**
     * Frames per second for both the encoder and the draw loop; it is lowered to the profile's
     * rate when that rate is smaller.
     */
    private int frameRate = 10;
    private Context context;
    private String videoPath;
    private MediaRecorder mediaRecorder;
    private Bitmap watermark;
    private View recordedView;
    private OnRecordListener recordListener;
    private Runnable recordTask;
    private Surface recordSurface;
    private Handler handler;
    /**
     * Frames drawn so far in the watermark segment; stopSegment resets it to 0.
     */
    private int watermarkFrameCount;
    private boolean recording = false;
    /**
     * Together with recording, keeps isRecordingStarted true between pauseRecording and
     * resumeRecording.
     */
    private boolean paused;
    /**
     * Output file of the segment being recorded now; it is added to segmentPaths only once it
     * stops without error.
     */
    private String segmentPath;
    private List<String> segmentPaths = new ArrayList<String>();
    /**
     * Wall-clock time of the most recent segment start, passed on to onRecordStopped.
     */
    private long startTime;
    /**
     * Cleared when the listener returns no watermark, so mergeSegments adds no watermark copies.
     */
    private boolean includeWatermark = true;

    public BelrazoClipClientImplForL(Context context) {
        this.context = context;
        // Posted tasks run on the Looper of the thread that calls this constructor.
        handler = new Handler();
    }

    @Override
    public void setOnRecordListener(OnRecordListener listener) {
        this.recordListener = listener;
    }

    @Override
    public void setRecordedView(View view) {
        this.recordedView = view;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void startRecording(String videoPath) {

        // A null path means resume: sizing, the stored target path and the segment list are left
        // as they are, and only a new segment is opened.
        if (videoPath != null) {
            RecordingInfo recordingInfo = getRecordingInfo();
            int viewWidth = recordedView.getWidth(); // px
            int viewHeight = recordedView.getHeight(); // px
            // calculate scale for recordedView;
            // 1. if either of the width or height of the recordedView bigger than the recording size,
            // reduce the size of the recordedView to fit in recording size.
            if (((viewWidth > recordingInfo.width) || (viewHeight > recordingInfo.height)) ||
                    ((viewHeight > recordingInfo.width) || (viewWidth > recordingInfo.height))) {
                // The view must fit the recording size in both orientations, so scale drops until
                // the width and the height each fit under both the recording width and the
                // recording height. For a 1080x1920 view and a 720x1280 recording size, 1920 times
                // scale must reach 720 or less, so scale passes 0.4 (768) and stops near 0.3,
                // giving about 324x576.
                do {
                    scale -= 0.1f;
                } while (!((viewWidth * scale) <= recordingInfo.width) || !((viewHeight * scale) <= recordingInfo.height)
                        ||
                        !((viewWidth * scale) <= recordingInfo.height) || !((viewHeight * scale) <= recordingInfo.width));
            }
            // Truncated to whole pixels; the checks below then raise an odd value by one so both
            // dimensions are even.
            videoWidth = (int) (viewWidth * scale);
            videoHeight = (int) (viewHeight * scale);
            if (videoWidth % 2 == 1)
                videoWidth += 1;
            if (videoHeight % 2 == 1)
                videoHeight += 1;

            // Lowers the default 10 fps to the profile's rate when that rate is smaller, e.g. a 7
            // fps profile gives 7; it never raises the rate.
            if (frameRate > recordingInfo.frameRate) {
                do {
                    frameRate--;
                } while (frameRate > recordingInfo.frameRate);
            }

            logger.debug("Record parameters: mScale = " + scale
                    + ", mVideoWidth = " + videoWidth
                    + ", mVideoHeight = " + videoHeight
                    + ", mFrameRate = " + frameRate);
            this.videoPath = videoPath;
            // A fresh recording starts from an empty segment list, so its first file is 0.mp4.
            segmentPaths.clear();
        }

        // Opens a normal segment with audio; the listener gets onRecordStarted only for a fresh
        // start that prepared successfully.
        boolean res = prepareRecorder(false);

        if (videoPath != null && res && recordListener != null) {
            recordListener.onRecordStarted();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean prepareRecorder(final boolean isForWaterMark) {
        // Watermark phase: snapshot the view at the video size, or copy it unscaled when scale is
        // 1, and let the listener turn it into the watermark; an existing unrecycled watermark is
        // reused instead.
        if (isForWaterMark && (watermark == null || watermark.isRecycled())) {
            recordedView.setDrawingCacheEnabled(true);
            Bitmap bitmap;
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(
                        recordedView.getDrawingCache(), videoWidth, videoHeight, false);
            } else {
                Bitmap cache = recordedView.getDrawingCache();
                bitmap = cache.copy(cache.getConfig(), true);
            }

            watermark = recordListener.onCreateVideoWatermark(bitmap);

            recordedView.setDrawingCacheEnabled(false);

            // With no watermark there is nothing to record, so the segments are merged at once and
            // no recorder is created.
            if (watermark == null) {
                includeWatermark = false;
                mergeSegments();
                return true;
            }
        }

        // Each segment gets a new MediaRecorder because stopSegment releases the old one. The
        // setters follow the order MediaRecorder needs: sources first, then the output format,
        // then the encoders and video settings.
        mediaRecorder = new MediaRecorder();
        // Watermark segments have no audio source, so they carry only a video track.
        if (!isForWaterMark) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (!isForWaterMark) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mediaRecorder.setVideoFrameRate(frameRate);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(videoWidth, videoHeight);
        // 8,000,000 bits per second, whatever the video size.
        mediaRecorder.setVideoEncodingBitRate(8000000);


        // Segment files are named by how many segments have already finished, e.g. 0.mp4 then
        // 1.mp4; a leftover file with that name is removed first.
        segmentPath = context.getCacheDir() + "/" + segmentPaths.size() + ".mp4";
        FileUtils.deleteQuietly(new File(segmentPath));

        logger.debug("Write to " + segmentPath);
        mediaRecorder.setOutputFile(segmentPath);

        try {
            mediaRecorder.prepare();
            // The input surface exists only after prepare(); recordTask draws each frame onto it.
            recordSurface = mediaRecorder.getSurface();
            mediaRecorder.start();
            startTime = System.currentTimeMillis();
            recording = true;

            // Runs on the handler once per frame. Normal segments copy the view's current drawing
            // cache to the surface, and watermark segments count frames and draw the watermark.
            recordTask = new Runnable() {
                @Override
                public void run() {
                    if (recordedView != null && !isForWaterMark) {
                        recordedView.setDrawingCacheEnabled(true);
                        Canvas canvas = recordSurface.lockCanvas(null);
                        Bitmap bitmap;
                        if (scale < 1) {
                            bitmap = Bitmap.createScaledBitmap(
                                    recordedView.getDrawingCache(), videoWidth, videoHeight, false);
                        } else {
                            bitmap = recordedView.getDrawingCache();
                        }

                        canvas.drawBitmap(bitmap, 0, 0, null);
                        recordSurface.unlockCanvasAndPost(canvas);
                        recordedView.setDrawingCacheEnabled(false);
                    }

                    if (isForWaterMark) {
                        watermarkFrameCount += 1;
                        if (watermark != null) {
                            logger.debug("watermark is created");
                            Canvas canvas = recordSurface.lockCanvas(null);
                            canvas.drawBitmap(watermark, 0, 0, null);
                            recordSurface.unlockCanvasAndPost(canvas);
                        }
                    }

                    // Normal segments keep watermarkFrameCount at 0 and repost until stopSegment
                    // removes the callback. A watermark segment stops after frameRate/2 frames,
                    // e.g. 5 frames 100 ms apart at 10 fps, then recycles the bitmap, closes the
                    // segment and merges everything.
                    if (watermarkFrameCount < frameRate / 2) {
                        handler.postDelayed(recordTask, 1000 / frameRate);
                    } else {
                        if (watermark != null && !watermark.isRecycled()) {
                            watermark.recycle();
                        }
                        stopSegment();
                        mergeSegments();
                    }
                }
            };

            handler.post(recordTask);
            return true;
        } catch (Throwable e) {
            logger.error("startRecording: ", e);
            if (recordListener != null) {
                recordListener.onRecordError();
            }
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopSegment() {
        // Does nothing when no segment is running, so a second call has no further effect.
        if (recording) {
            // The pending frame is removed before stop() so no more frames are drawn once the
            // recorder stops.
            handler.removeCallbacks(recordTask);
            recordTask = null;
            try {
                mediaRecorder.stop();
                // Only a segment that stopped without error is listed for merging; reset and
                // release run either way.
                segmentPaths.add(segmentPath);
            } catch (Throwable throwable) {
                //ignore
                logger.error("Error when stop recorder.", throwable);
            } finally {
                mediaRecorder.reset();
                mediaRecorder.release();
            }
            recording = false;
            watermarkFrameCount = 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void stopRecording() {
        paused = false;

        stopSegment();
        // Starts the watermark phase. The final file is written later, when that segment's frame
        // loop ends, or at once if the listener gives no watermark.
        prepareRecorder(true);
    }

    private void mergeSegments() {
        try {
            if (this.includeWatermark) {
                // The watermark segment is last in the list, and five more references to it make
                // it play six times in a row in the output.
                String waterMarkPath = this.segmentPaths.get(this.segmentPaths.size() - 1);
                for (int i = 0; i < 5; i++) {
                    this.segmentPaths.add(waterMarkPath);
                }
            }
            List<Movie> inMovies = new ArrayList<Movie>(this.segmentPaths.size());
            for (String url : this.segmentPaths) {
                inMovies.add(MovieCreator.build(url));
            }

            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();
            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    // Tracks are sorted by handler type, "soun" for audio and "vide" for video,
                    // and each kind is joined end to end with AppendTrack, so audio comes only
                    // from the non-watermark segments.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }
            Movie result = new Movie();
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(result);
            FileChannel fc = new RandomAccessFile(videoPath, "rw").getChannel();
            logger.debug("Write to " + videoPath);
            out.writeContainer(fc);
            fc.close();

            // Deletes cache files 0.mp4 up to size-1; deleteQuietly ignores names with no file,
            // and the watermark copies add such extra entries.
            for (int i = 0; i < segmentPaths.size(); i++) {
                String fileToDelete = context.getCacheDir() + "/" + i + ".mp4";
                FileUtils.deleteQuietly(new File(fileToDelete));
            }

            // startTime is the start of the last segment opened, which is the watermark one when
            // present. On an IOException only a log entry is made and the listener is not told.
            recordListener.onRecordStopped(videoPath, startTime);
        } catch (IOException e) {
            logger.error("Error when build audio track", e);
        }
    }


    @Override
    public void pauseRecording() {
        paused = true;
        // The current segment is closed now; resumeRecording opens the next numbered one.
        stopSegment();

        if (recordListener != null) {
            recordListener.onRecordPaused();
        }
    }

    @Override
    public void resumeRecording() {
        paused = false;

        // A null path reuses the earlier size, frame rate, target path and segment list.
        startRecording(null);

        if (recordListener != null) {
            recordListener.onRecordResumed();
        }
    }

    @Override
    public boolean isRecordingStarted() {
        return recording || paused;
    }


    /**
     * Get size platform supported
     *
     * @return a {@link RecordingInfo} object.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private RecordingInfo getRecordingInfo() {
        Configuration configuration = context.getResources().getConfiguration();
        boolean isLandscape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Uses the QUALITY_HIGH profile; when none is returned, 640x480 at 30 fps is used instead.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        int cameraWidth = (camcorderProfile == null ? 640 : camcorderProfile.videoFrameWidth);
        int cameraHeight = (camcorderProfile == null ? 480 : camcorderProfile.videoFrameHeight);
        int cameraFrameRate = camcorderProfile == null ? 30 : camcorderProfile.videoFrameRate;
        logger.debug("CamcorderProfile: cameraWidth = " + cameraWidth
                + ", cameraHeight = " + cameraHeight
                + ", cameraFrameRate = " + cameraFrameRate
                + ", isLandscape = " + isLandscape);

        // In portrait the profile's width and height are swapped, so the limits follow the screen
        // orientation.
        if (!isLandscape) {
            return new RecordingInfo(cameraHeight, cameraWidth, cameraFrameRate);
        } else {

            return new RecordingInfo(cameraWidth, cameraHeight, cameraFrameRate);
        }
    }


    /**
     * Immutable size and frame-rate limits that startRecording fits the video into.
     */
    static final class RecordingInfo {
        final int width;
        final int height;
        final int frameRate;

        RecordingInfo(int width, int height, int frameRate) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }

        @Override
        public String toString() {
            return "RecordingInfo{" +
                    "width=" + width +
                    ", height=" + height +
                    ", frameRate=" + frameRate +
                    '}';
        }
    }

}
