/*
 * Stand-in for the decoder library com.lansalor.nothing, which no registry serves: a small working
 * replacement written from WaveformAnalyzer's calls. WAV, AIFF and AU files are read through
 * javax.sound, MP3 through the served pure-Java decoder JLayer (javazoom:jlayer).
 */
package com.lansalor.nothing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class AudioDecoder {

    /**
     * Decodes the whole file into levels, or returns null when it holds no audio frame. The second
     * argument takes no options; callers pass null.
     */
    public static DecodedAudio decode(String path, Object options) throws Exception {
        File file = new File(path);
        try {
            return decodeSampled(file);
        } catch (UnsupportedAudioFileException notSampled) {
            return decodeMp3(file);
        }
    }

    private static DecodedAudio decodeSampled(File file) throws Exception {
        try (AudioInputStream source = AudioSystem.getAudioInputStream(file)) {
            AudioFormat format = source.getFormat();
            AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
            try (AudioInputStream in = AudioSystem.getAudioInputStream(pcm, source)) {
                DecodedAudio audio = new DecodedAudio((int) pcm.getSampleRate());
                byte[] bytes = new byte[pcm.getFrameSize() * 4096];
                short[] shorts = new short[bytes.length / 2];
                int read;
                while ((read = in.readNBytes(bytes, 0, bytes.length)) > 0) {
                    ByteBuffer.wrap(bytes, 0, read).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts, 0, read / 2);
                    audio.add(shorts, read / 2, pcm.getChannels());
                }
                return audio.finish();
            }
        }
    }

    private static DecodedAudio decodeMp3(File file) throws Exception {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            DecodedAudio audio = null;
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                if (audio == null)
                    audio = new DecodedAudio(output.getSampleFrequency());
                audio.add(output.getBuffer(), output.getBufferLength(), output.getChannelCount());
                bitstream.closeFrame();
            }
            return audio == null ? null : audio.finish();
        }
    }
}
