/*
 * Runs WaveformAnalyzer on a generated WAV file and on a missing one, and checks the local
 * broadcast that ends each analysis. The readable file yields ANALYZED with data that decodes to
 * one level per 25 ms and sets the start of the closing silence. The missing one yields FAILED
 * with its song id.
 */
package com.belsatec.imusic.mp3.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belsatec.imusic.mp3.player.model.Song;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class WaveformAnalyzerTest {
    /**
     * A fresh folder for each test, deleted afterwards, holds the written file and the path of the
     * missing one.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a mono 8 kHz WAV: a tone rising over the first second, then a second of silence. */
    static File writeWav(File file) throws Exception {
        int rate = 8000;
        // Two seconds of 16-bit samples (8000 × 2 s × 2 bytes); only the first second is filled,
        // so the rest stays zero, which is the silence.
        byte[] pcm = new byte[rate * 2 * 2];
        for (int i = 0; i < rate; i++) {
            // A 440 Hz sine whose amplitude climbs from 500 towards 30500 across the first second.
            short v = (short) (Math.sin(i * 2 * Math.PI * 440 / rate) * (500 + 30000.0 * i / rate));
            // Little-endian: the low byte comes first, matching the false big-endian flag of the
            // format below.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        // The stream length is counted in frames: 16000 one-sample frames, the full two seconds.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, rate * 2),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    @Test
    public void analyzesAFileIntoLevelsAndTheStartOfItsClosingSilence() throws Exception {
        File wav = writeWav(folder.newFile("tone.wav"));
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(WaveformAnalyzer.ACTION_ANALYZED);
        filter.addAction(WaveformAnalyzer.ACTION_FAILED);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Song keeps the file path in album.
        WaveformAnalyzer analyzer = new WaveformAnalyzer(context, new Song(7, "Tone", "Test", 2000, wav.getPath(), "Album", 0, 0, 1));
        // a file that can't be read, queued once the worker has taken the first song
        while ((long) ReflectionHelpers.getField(analyzer, "durationMs") == 0) Thread.sleep(1);
        new WaveformAnalyzer(context, new Song(8, "Gone", "Test", 2000, new File(folder.getRoot(), "gone.wav").getPath(), "Album", 0, 0, 1));
        // Polls for up to 5 s (500 × 10 ms), idling the main looper each time so that queued
        // broadcasts reach the receiver.
        for (int i = 0; i < 500 && received.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, received.size());
        assertEquals(WaveformAnalyzer.ACTION_FAILED, received.get(1).getAction());
        assertEquals(8, received.get(1).getLongExtra("song_id", -1));
        Intent result = received.get(0);
        assertEquals(WaveformAnalyzer.ACTION_ANALYZED, result.getAction());
        assertEquals(7, result.getLongExtra("song_id", -1));
        assertTrue(result.getBooleanExtra("song_pr", false));
        String data = result.getStringExtra("song_data");
        assertTrue(WaveformAnalyzer.hasMarker(data));
        float[] weights = WaveformAnalyzer.decodeFingerprint(data);
        assertNotNull(weights);
        // One level per 25 ms: the rising tone weighs more and more, the silence nothing.
        assertEquals(80, weights.length);
        // Level 10 covers 250 ms and level 35 covers 875 ms, both inside the tone while its
        // amplitude grows; level 60, at 1500 ms, is in the silence.
        assertTrue(weights[10] < weights[35]);
        assertEquals(0f, weights[60], 0f);
        // The written silence starts at sample 8000, which is 1000 ms; the value is accepted
        // within 200 ms of that.
        assertEquals(1000, WaveformAnalyzer.closingSilenceStartMs, 200);
    }
}
