/*
 * Stand-in for the decoder library com.lansalor.nothing, which no registry serves: a small working
 * replacement written from WaveformAnalyzer's calls (AudioDecoder, FallbackDecoder, DecodedAudio).
 */
package com.lansalor.nothing;

/**
 * A decoded file as amplitude levels: one level per 25 ms slice of the mono mix, the slice's RMS in
 * half-decibels above one step of 16-bit PCM (0 for silence, about 180 at full scale).
 */
public class DecodedAudio {
    private int[] samples = new int[4096];
    private int sampleCount;
    private final int sliceFrames;
    private double sliceEnergy;
    private int sliceFill;

    DecodedAudio(int sampleRate) {
        sliceFrames = Math.max(1, sampleRate / 40);
    }

    /**
     * Adds interleaved 16-bit PCM: length values, channels per frame.
     */
    void add(short[] pcm, int length, int channels) {
        for (int frame = 0; frame + channels <= length; frame += channels) {
            double mono = 0;
            for (int c = 0; c < channels; c++)
                mono += pcm[frame + c];
            mono /= channels;
            sliceEnergy += mono * mono;
            if (++sliceFill == sliceFrames)
                endSlice();
        }
    }

    /**
     * Closes the last, partial slice.
     */
    DecodedAudio finish() {
        if (sliceFill > 0)
            endSlice();
        return this;
    }

    private void endSlice() {
        double rms = Math.sqrt(sliceEnergy / sliceFill);
        if (sampleCount == samples.length)
            samples = java.util.Arrays.copyOf(samples, sampleCount * 2);
        samples[sampleCount++] = rms < 1 ? 0 : (int) Math.round(40 * Math.log10(rms));
        sliceEnergy = 0;
        sliceFill = 0;
    }

    /**
     * The number of valid levels; the array of getSamples may be longer.
     */
    public int getSampleCount() {
        return sampleCount;
    }

    public int[] getSamples() {
        return samples;
    }
}
