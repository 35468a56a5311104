/*
 * Records a View into an MP4 file together with microphone audio, using JavaCV's
 * FFmpegFrameRecorder. startRecording sizes the frames from the view, builds the recorder and two
 * worker threads, then starts them. One thread reads mono 16-bit PCM and passes the samples to the
 * recorder. The other snapshots the view at frameRate per second and records each frame with a
 * timestamp that skips paused time. Both threads wait on a shared lock while paused, and
 * stopRecording clears their flags, joins them, then stops and releases the recorder.
 */
package com.belrazo.binder.ui.clip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.nio.ShortBuffer;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;

public class BelrazoClipClientImpl implements BelrazoClipClient {
    private final static Logger LOG = LoggerFactory.getLogger(BelrazoClipClient.class);

    private OnRecordListener recordListener;

    private AudioRecord audioRecord;

    private AudioCaptureTask audioTask;

    private Thread audioThread;
    /**
     * Loop flags for the worker threads; volatile so a false written by stopRecording is seen by
     * the running thread.
     */
    private volatile boolean audioRunning = true;

    private ImageCaptureTask imageTask;
    private Thread imageThread;
    private volatile boolean imageRunning = true;

    private int sampleRate = 44100;

    private final int unusedZero = 0;

    /**
     * Pause bookkeeping in milliseconds; totalPauseDuration is subtracted from every video
     * timestamp, so paused time leaves no gap in the video.
     */
    private boolean paused;
    private long pauseStartTime;
    private long resumeTime;

    private long totalPauseDuration;

    /**
     * Wall-clock start in milliseconds; the image thread keeps resetting it until the microphone
     * is actually recording, so video time zero follows audio start.
     */
    private long recordStartTime = 0;
    private boolean recording = false;

    private View recordedView;
    private FFmpegFrameRecorder recorder;

    private AndroidFrameConverter frameConverter;

    private Handler handler = new Handler();

    private String videoPath;

    /**
     * Monitor the worker threads wait on while paused; resumeRecording calls notifyAll on it.
     */
    private Object lock = new Object();

    private int frameWidth = 320;
    private int frameHeight = 240;
    /**
     * Capture rate in frames per second; the image loop sleeps 1000 / frameRate ms, which is 200
     * ms at 5.
     */
    private int frameRate = 5;

    private boolean forceRedraw = false;

    public BelrazoClipClientImpl() {
        frameConverter = new AndroidFrameConverter();
    }

    @Override
    public void setOnRecordListener(OnRecordListener listener) {
        recordListener = listener;
    }

    @Override
    public void setRecordedView(View view) {
        recordedView = view;
    }

    /**
     * setRecordedView must be called first, since the frame size comes from the view's current
     * width and height. If recorder.start throws, the error is logged and neither thread is
     * started.
     */
    @Override
    public void startRecording(String videoPath) {
        LOG.info("startRecording()");
        this.videoPath = videoPath;

        frameWidth = recordedView.getWidth();
        frameHeight = recordedView.getHeight();
        initRecorder2();
        try {
            recorder.start();
            recordStartTime = System.currentTimeMillis();
            recording = true;
            if (recordListener != null) {
                recordListener.onRecordStarted();
            }

            audioThread.start();

            imageThread.start();
        } catch (FrameRecorder.Exception e) {
            LOG.error("Error when start recording.", e);
        }
    }

    @Override
    public void stopRecording() {
        // First resume if recording currently puased
        if (paused) {
            resumeRecording();
        }

        /* Task: Stop Audio Capture task */
        audioRunning = false;
        try {
            audioThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        audioTask = null;
        audioThread = null;

        /* end Audio Capture task */

        /* Task: Stop Image Capture task */
        imageRunning = false;

        try {
            imageThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        imageTask = null;
        imageThread = null;
        /* end Image Capture task */

        recordedView = null;

        // The recording flag guards against a second stop; all pause state is zeroed so the next
        // session starts with no pause offset.
        if (recorder != null && recording) {
            recording = false;

            LOG.info("Finishing recording, calling stop and release on recorder");
            try {
                recorder.stop();
                recorder.release();
            } catch (FrameRecorder.Exception e) {

                e.printStackTrace();

            }
            recorder = null;

            paused = false;
            pauseStartTime = 0;
            resumeTime = 0;
            totalPauseDuration = 0;

            if (recordListener != null) {
                recordListener.onRecordStopped(videoPath, recordStartTime);
            }

        }
    }

    @Override
    public void pauseRecording() {

        paused = true;
        pauseStartTime = System.currentTimeMillis();

        LOG.info("pauseRecording(), paused at {}", pauseStartTime);

        if (recordListener != null) {
            recordListener.onRecordPaused();
        }
    }

    @Override
    public void resumeRecording() {
        LOG.info("resumeRecording()");

        paused = false;
        resumeTime = System.currentTimeMillis();

        LOG.info("resumeRecording(), resumed at {}", resumeTime);

        // Each pause adds its length: paused at 10,000 ms and resumed at 12,500 ms adds 2,500 ms.
        totalPauseDuration += resumeTime - pauseStartTime;

        LOG.info("resumeRecording(), pause duration: {}", totalPauseDuration);

        synchronized (lock) {
            lock.notifyAll();
        }
        if (recordListener != null) {
            recordListener.onRecordResumed();
        }
    }

    @Override
    public boolean isRecordingStarted() {
        return recording || paused;
    }

    private void initRecorder2() {
        LOG.info("initRecorder(), videoPath={}, imageWidth={}, imageHeight={}", videoPath,
                frameWidth, frameHeight);

        // The last argument gives one audio channel, matching the mono capture in
        // AudioCaptureTask.
        recorder = new FFmpegFrameRecorder(videoPath, frameWidth, frameHeight, 1);
        recorder.setFormat("mp4");

        recorder.setVideoCodec(28);

        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(frameRate);

        LOG.info("recorder initialize success");

        // Threads are created here but started only in startRecording after the recorder starts; a
        // Thread can be started just once, so each session builds new ones.
        audioTask = new AudioCaptureTask();
        audioThread = new Thread(audioTask);
        audioRunning = true;

        imageTask = new ImageCaptureTask();
        imageThread = new Thread(imageTask);
        imageRunning = true;
    }

    /**
     * Reuses the bitmap stored in the view's tag, replacing and recycling it when it is absent or
     * the view's size has changed. The view is drawn with its scroll offset undone, so the visible
     * area lands at the bitmap's origin, and the dirty tag is then cleared.
     */
    private Bitmap captureViewBitmap(View view) {
        Bitmap bitmap = (Bitmap) view.getTag(R.id.cache_bitmap_key);
        Boolean dirty = (Boolean) view.getTag(R.id.cache_bitmap_dirty_key);

        int width = view.getWidth();
        int height = view.getHeight();

        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            LOG.info("create refresh bitmap");
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.setTag(R.id.cache_bitmap_key, bitmap);
            dirty = true;
        }

        if (dirty || !forceRedraw) {
            // Clearing to transparent keeps pixels from the previous frame out of areas the view
            // leaves undrawn.
            bitmap.eraseColor(0);

            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-view.getScrollX(), -view.getScrollY());
            try {
                view.draw(canvas);
            } catch (Throwable th) {
                LOG.warn("Error when draw canvas.");
            }

            view.setTag(R.id.cache_bitmap_dirty_key, false);
        }

        return bitmap;

    }

    private class AudioCaptureTask implements Runnable {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Audio
            int bufferSize;
            ShortBuffer audioData;
            int bufferReadResult;

            bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
            audioData = ShortBuffer.allocate(bufferSize);

            LOG.debug("audioRecord.startRecording()");
            audioRecord.startRecording();

            /* ffmpeg_audio encoding loop */
            try {
              while (audioRunning) {
                    // The pause check runs before each read, so a paused thread blocks here until
                    // resumeRecording notifies the lock.
                    synchronized (lock) {
                        if (paused) {
                            LOG.info("AudioThread Paused");
                            lock.wait();
                        }
                    }

                    bufferReadResult = audioRecord.read(audioData.array(), 0, audioData.capacity());
                    // The limit marks how many samples the read returned, so recordSamples takes
                    // only those.
                    audioData.limit(bufferReadResult);
                    if (bufferReadResult > 0) {

                        if (recording) {
                            recorder.recordSamples(audioData);
                        }

                    }
                }

            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Reached after the loop ends or throws; the microphone is stopped and released, and
            // the field is cleared, which the image thread checks.
            LOG.info("AudioThread Finished, release audioRecord");
            /* encoding finish, release recorder */
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                LOG.info("audioRecord released");
            }

        }
    }

    private class ImageCaptureTask implements Runnable {
        @Override
        public void run() {
            LOG.info("ImageCaptureThread Started");

            Bitmap bitmap;
            long timeStamp;

            try {
                while (imageRunning) {

                    synchronized (lock) {
                        if (paused) {
                            LOG.info("ImageCaptureThread Paused");
                            lock.wait();
                        }
                    }

                    // Until the microphone is recording, no frames are taken and the start time
                    // keeps moving, so the first frame's timestamp counts from when audio begins.
                    if (audioRecord == null
                            || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        recordStartTime = System.currentTimeMillis();
                    } else if (recording) {

                        bitmap = captureViewBitmap(recordedView);

                        if (bitmap != null) {

                            // Create a new frame with timestamp in micro time
                            timeStamp = (System.currentTimeMillis() - recordStartTime - totalPauseDuration) * 1000;
                            if (timeStamp > recorder.getTimestamp()) {
                                recorder.setTimestamp(timeStamp);
                            }
                            recorder.record(frameConverter.convert(bitmap));

                        }
                    }

                    Thread.sleep(1000 / frameRate);

                } // end while

                LOG.info("Delay 3 seconds");

                // Append the watermark frames after the recorded content.
                if (recordListener != null) {
                    // The listener builds the watermark from a fresh snapshot of the view; a null
                    // result skips the tail.
                    Bitmap cachedBitmap = captureViewBitmap(recordedView);
                    Bitmap watermark = recordListener.onCreateVideoWatermark(cachedBitmap);
                    if (watermark != null) {
                        LOG.info("watermark is created");
                        // Ten watermark frames are placed i * 300 ms past the current time: i = 1
                        // is 300 ms and i = 10 is 3,000 ms, the three-second tail the log
                        // mentions.
                        for (int i = 1; i <= 10; i++) {
                            // Create a new frame with timestamp in micro time
                            timeStamp = (System.currentTimeMillis() - recordStartTime
                                    - totalPauseDuration + i * 300) * 1000;
                            if (timeStamp > recorder.getTimestamp()) {
                                recorder.setTimestamp(timeStamp);
                            }
                             recorder.record(frameConverter.convert(watermark));

                        }
                        watermark.recycle();
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }

            // Runs whether the loop ended normally or by exception, freeing the tag-cached bitmap
            // and resetting the dirty tag so the view holds no stale snapshot.
            if (recordedView != null) { // release the cached bitmap of the view
                LOG.info("cache bitmap is recycled");
                Bitmap cacheBitmap = (Bitmap) recordedView.getTag(R.id.cache_bitmap_key);
                if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
                    cacheBitmap.recycle();
                }

                recordedView.setTag(R.id.cache_bitmap_key, null);
                recordedView.setTag(R.id.cache_bitmap_dirty_key, false);

            }

            LOG.info("ImageCaptureThread Finished");
        }

    };

}
