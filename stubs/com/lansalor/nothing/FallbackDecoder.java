/*
 * Stand-in for the decoder library com.lansalor.nothing, which no registry serves: a small working
 * replacement written from WaveformAnalyzer's calls. This one decodes through Android's own
 * MediaExtractor and MediaCodec, for the formats the device has a decoder for.
 */
package com.lansalor.nothing;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes the first track whose MIME type starts with "audio/" through Android's MediaExtractor
 * and MediaCodec, reading each output buffer as 16-bit little-endian PCM into DecodedAudio until a
 * buffer carries the end-of-stream flag. Each loop pass queues at most one extractor sample and
 * takes at most one output buffer, and a format change updates the channel count. The codec and
 * extractor are released in finally.
 */
public class FallbackDecoder {
    private static final long TIMEOUT_US = 10000;

    /**
     * Decodes the first audio track into levels, or returns null when the file has none. The second
     * argument takes no options; callers pass null.
     */
    public static DecodedAudio decode(String path, Object options) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat track = extractor.getTrackFormat(i);
                if (track.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = track;
                }
            }
            if (format == null)
                return null;
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            DecodedAudio audio = null;
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            short[] shorts = new short[0];
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        inputDone = size < 0;
                        codec.queueInputBuffer(in, 0, Math.max(size, 0), inputDone ? 0 : extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = codec.getOutputFormat();
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    if (audio == null)
                        audio = new DecodedAudio(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    ByteBuffer data = codec.getOutputBuffer(out);
                    data.position(info.offset).limit(info.offset + info.size);
                    if (shorts.length < info.size / 2)
                        shorts = new short[info.size / 2];
                    data.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts, 0, info.size / 2);
                    audio.add(shorts, info.size / 2, channels);
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        return audio.finish();
                }
            }
        } finally {
            if (codec != null)
                codec.release();
            extractor.release();
        }
    }
}
