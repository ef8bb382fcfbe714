/*
 * Checks recording end to end. Robolectric's AudioRecord shadow feeds fixed bytes to the plugin's
 * recorder, and the WAV file named by getMediaUrl is then read back with javax.sound. The test
 * also checks that remote controls are off while a recorder exists and back on after it is
 * destroyed.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class MXAudioRecorderTest extends PluginTestCase {

    @Test
    public void recordsTheMicrophoneIntoAWavFileWhileRemoteControlsAreOff() throws Exception {
        // Eight bytes, that is four 16-bit samples, which the WAV data chunk must hold exactly.
        byte[] samples = { 1, 0, -1, -1, 0, 64, 0, -64 };
        AtomicBoolean given = new AtomicBoolean();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Only the first read hands over the samples and later reads give 0 bytes, so the
                // file gets exactly eight bytes however often the recorder polls.
                if (given.getAndSet(true)) {
                    return 0;
                }
                System.arraycopy(samples, 0, audioData, offsetInBytes, samples.length);
                return samples.length;
            }
        });
        exec("initMediaForRecording", "rec");
        // Runs the main looper so that the init work is done before remote controls are checked.
        idle();
        assertFalse(service.isUseRemoteControls());
        exec("recordMedia", "rec");
        // Recording runs on other threads, so await polls in real time until each state text
        // appears on the page.
        await(state("rec", 1006));
        exec("stopMedia", "rec");
        await(state("rec", 1007));
        await(state("rec", 1005));

        String callbackId = exec("getMediaUrl", "rec");
        // S01 is Cordova's final success with status OK, and s marks a string. The lazy match
        // stops at the first .wav in the file: URL.
        Matcher url = Pattern.compile("S01 " + callbackId + " s(file:\\S+?\\.wav)").matcher(page);
        assertTrue(page.toString(), url.find());
        AudioInputStream wav = AudioSystem.getAudioInputStream(new File(URI.create(url.group(1))));
        AudioFormat format = wav.getFormat();
        assertEquals(44100f, format.getSampleRate(), 0);
        assertEquals(1, format.getChannels());
        assertEquals(16, format.getSampleSizeInBits());
        // A spare byte makes the check prove that the data holds no more than the eight samples.
        byte[] recorded = new byte[samples.length + 1];
        assertEquals(samples.length, wav.read(recorded));
        assertArrayEquals(samples, Arrays.copyOf(recorded, samples.length));

        // An id that was never initialised still succeeds, with an empty string.
        String unknown = exec("getMediaUrl", "nothing");
        assertTrue(page.toString().endsWith("S01 " + unknown + " s"));
        exec("destroyMedia", "rec");
        idle();
        // Destroying the only recorder turns remote controls back on.
        assertTrue(service.isUseRemoteControls());
    }
}
