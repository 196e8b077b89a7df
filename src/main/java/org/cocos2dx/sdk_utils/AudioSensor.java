/*
 * Measures microphone loudness in decibels on a background thread and checks whether recording is
 * possible. requestNoiseLevel asks for RECORD_AUDIO on API 23 and above. Once the permission is
 * granted, either directly or through onRequestPermissionsResult with code 2, getNoiseLevel opens
 * an 8 kHz 16-bit recorder. It then starts a thread that stores a level in DB_VALUE about every
 * 100 ms, and getDBValue returns it. The static flags are shared with that thread and with
 * CheckAudioPermission, which probes the microphone with a short-lived recorder.
 */
package org.cocos2dx.sdk_utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * 声音监听类
 * <p/>
 * 封装了 录音参数设置，分贝获取，以及权限检测
 */
public class AudioSensor {
    private final static String TAG = "AudioSensor";

    private static final int SAMPLE_RATE_IN_HZ = 8000;
    /**
     * The platform's minimum buffer size for 8000 Hz mono 16-bit PCM. It also sizes the sample
     * arrays, the read lengths and the probe recorder.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Shared with the reader thread, which stops it, releases it and sets it to null when its loop
     * ends.
     */
    public static AudioRecord mAudioRecord = null;
    /**
     * True while a reader thread runs. getNoiseLevel refuses to start a second one, and clearing
     * the flag ends the loop.
     */
    public static boolean isGetVoiceRun;
    /**
     * Set once a recorder has initialized in getNoiseLevel. getRecordState then treats a
     * microphone that will not start as busy rather than denied.
     */
    public static boolean isGetVoiceAuthority;

    private static AudioSensor instance = null;


    private static double DB_VALUE = 0;

    /**
     * Used only as the monitor for the timed wait that paces the reader loop.
     */
    Object mLock = new Object();

    private AudioSensor() {
    }

    public static AudioSensor getInstance() {
        if (instance == null) {
            instance = new AudioSensor();
        }
        return instance;
    }


    /**
     * On API 23 and above without RECORD_AUDIO, it only requests the permission with code 2 and
     * returns, and measuring starts later from onRequestPermissionsResult. In every other case it
     * measures at once. context must be an Activity for the cast to work.
     */
    public void requestNoiseLevel(Context context) {
        final int MY_PERMISSIONS_RECORD_AUDIO = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);
            } else {
                getNoiseLevel();
            }
        } else {
            getNoiseLevel();
        }
    }

    /**
     * The hosting Activity must forward its results here. For code 2, a granted first result
     * starts measuring, and anything else does nothing.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getNoiseLevel();
                }
            }
            break;
        }
    }

    //android获取分贝值
    public void getNoiseLevel() {
        if (isGetVoiceRun) {
            Log.e(TAG, "\u8fd8\u5728\u5f55\u7740\u5462");
            return;
        }

        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                    AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
        } catch (Exception e) {
            Log.e("sound", "mAudioRecord new error");
            e.printStackTrace();
        }

        // A recorder that failed to initialize is released, and no thread is started.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("sound", "mAudioRecord uninitlalized");
            mAudioRecord.release();
            return;
        }
        // Set before the thread starts, so a repeated call returns early even before recording
        // begins.
        isGetVoiceAuthority = true;
        isGetVoiceRun = true;
        Log.e("sound", "mAudioRecord is recording enenen");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mAudioRecord.startRecording();
                } catch (Exception e) {
                    Log.e("sound", "startRecording error");
                    e.printStackTrace();
                    return;
                }

                short[] buffer = new short[BUFFER_SIZE];
                while (isGetVoiceRun) {
                    int r = mAudioRecord.read(buffer, 0, BUFFER_SIZE);
                    long v = 0;
                    // 将 buffer 内容取出，进行平方和运算
                    for (int i = 0; i < buffer.length; i++) {
                        // Each product is at most 32768², which is 2^30, so it fits in an int, and
                        // the sum builds up in a long.
                        v += buffer[i] * buffer[i];
                    }
                    // 平方和除以读取长度，得到音量大小。
                    double dvolume = 10 * Math.log10(v / (double) r);
                    DB_VALUE = dvolume;
                    Log.d(TAG, "\u5206\u8d1d\u503c:" + dvolume);
                    synchronized (mLock) {
                        try {
                            // Waits up to 100 ms between reads, so the level refreshes about ten
                            // times a second plus the time each read takes.
                            mLock.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs once the loop ends; any error during stop or release is ignored.
                try {
                    if (mAudioRecord != null) {
                        mAudioRecord.stop();
                        mAudioRecord.release();
                        mAudioRecord = null;
                    }
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * Returns the latest level from the reader thread, or 0 before its first pass.
     */
    public static double getDBValue() {
        return DB_VALUE;
    }

    /**
     * True for STATE_SUCCESS and STATE_RECORDING, and false only for STATE_NO_PERMISSION. Each
     * call builds and releases a temporary recorder.
     */
    public static boolean checkAudioPermissionIsEnable() {
        int state = CheckAudioPermission.getRecordState();
        Log.e(TAG, "state:" + state);
        if (state == CheckAudioPermission.STATE_NO_PERMISSION) {
            return false;
        } else {
            return true;
        }
    }


    public static class CheckAudioPermission {
        public static final int STATE_RECORDING = -1;
        public static final int STATE_NO_PERMISSION = -2;
        public static final int STATE_SUCCESS = 1;

        /**
         * Returns STATE_NO_PERMISSION when the state check fails, when startRecording throws, when
         * recording does not start while isGetVoiceAuthority is false, or when a read yields no
         * samples. It returns STATE_RECORDING when recording does not start but getNoiseLevel
         * already holds the microphone, and STATE_SUCCESS when a read returns data. Every return
         * path releases the probe recorder.
         */
        public static int getRecordState() {
            int result = STATE_SUCCESS;
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
            short[] point = new short[BUFFER_SIZE];

            int status = audioRecord.getRecordingState();
            if (status == AudioRecord.STATE_UNINITIALIZED) {
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                    Log.e("CheckAudioPermission", "audio uninitialized");
                }
                return STATE_NO_PERMISSION;
            }
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                if (audioRecord != null) {
                    audioRecord.release();
                    Log.e("CheckAudioPermission", "audio failed");
                }
                return STATE_NO_PERMISSION;
            }

            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                //已经开启了录音，我们就认为能获取到权限
                if (isGetVoiceAuthority) {
                    audioRecord.release();
                    result = STATE_RECORDING;
                } else {
                    if (audioRecord != null) {
                        audioRecord.stop();
                        audioRecord.release();
                        Log.e("CheckAudioPermission", "audio unRECORDSTATE_RECORDING");
                    }
                    result = STATE_NO_PERMISSION;
                }
                return result;
            } else {
                // read returns the number of shorts read or a negative error code, so anything at
                // or below 0 counts as no access.
                int read = audioRecord.read(point, 0, point.length);
                if (read <= 0) {
                    if (audioRecord != null) {
                        audioRecord.stop();
                        audioRecord.release();
                    }
                    Log.e("CheckAudioPermission", "\u5f55\u97f3\u7684\u7ed3\u679c\u4e3a\u7a7a");
                    return STATE_NO_PERMISSION;
                } else {
                    if (audioRecord != null) {
                        audioRecord.stop();
                        audioRecord.release();
                    }
                    return STATE_SUCCESS;
                }
            }
        }
    }
}
