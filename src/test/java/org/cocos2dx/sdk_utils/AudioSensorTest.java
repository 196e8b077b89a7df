/*
 * Tests AudioSensor's microphone handling. A noise-level request first asks for RECORD_AUDIO. Once
 * the activity forwards the grant, recording produces mAudioRecord and a decibel value, and it
 * stops after isGetVoiceRun is cleared. The recorder's reads come from Robolectric's
 * ShadowAudioRecord source provider, so feedSamples fixes both the samples and the count read.
 * waitFor polls because the results arrive asynchronously.
 */
package org.cocos2dx.sdk_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioSensorTest {

    /** Feeds every recorder reads of the given amplitude that fill the buffer, or reads of none. */
    private static void feedSamples(short amplitude, boolean readsAny) {
        // The provider is set statically, so it applies to every AudioRecord created afterwards,
        // including the one the sensor opens.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, amplitude);
                // Returning 0 reports that nothing was read, even though the buffer is filled.
                // Code that looks at the count therefore sees no input.
                return readsAny ? size : 0;
            }
        });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void noiseLevelAsksForMicThenRecordsUntilStopped() throws InterruptedException {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        feedSamples((short) 100, true);

        AudioSensor.getInstance().requestNoiseLevel(activity);
        // Without the permission, the request goes out with code 2 and recording has not started.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(AudioSensor.isGetVoiceRun);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The activity forwards this result to both sensors. AudioSensor's handling of code 2 with
        // a grant starts the recording awaited below.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        try {
            // 10 * log10(100 * 100): the mean square of the samples, in decibels.
            waitFor(() -> AudioSensor.getDBValue() == 40.0);
            AudioRecord running = AudioSensor.mAudioRecord;
            assertNotNull(running);
            // A second request while recording keeps the same recorder rather than opening
            // another.
            AudioSensor.getInstance().requestNoiseLevel(activity);
            assertSame(running, AudioSensor.mAudioRecord);
        } finally {
            // Clearing the flag in finally stops recording even when an assertion above fails. The
            // wait below then sees the recorder released.
            AudioSensor.isGetVoiceRun = false;
        }
        waitFor(() -> AudioSensor.mAudioRecord == null);
    }

    @Test
    public void microphoneProbeNeedsSamples() {
        Robolectric.buildActivity(AppActivity.class).setup();
        feedSamples((short) 1, true);
        // The probe reports the microphone usable when a read returns samples, and not usable when
        // a read returns zero.
        assertTrue(AudioSensor.checkAudioPermissionIsEnable());
        feedSamples((short) 1, false);
        assertFalse(AudioSensor.checkAudioPermissionIsEnable());
    }
}
