/*
 * Abstract base for audio analysis that holds the AudioRecord, sample buffer, window, sample rate
 * and level fields that subclasses use in prepare, process and reset.
 */
package de.bridalix.mobiletuner.audio;

import android.media.AudioRecord;

public abstract class SignalProcessor {
    float level = 0.0f;
    public double[] window;
    int counter = 0;
    public int bufferSize;
    public int[] peakIndexes;
    public short volumeDb = 0;
    public int sampleRate = 0;
    public short[] sampleBuffer;
    short lastValue = 0;
    public AudioRecord recorder;

    abstract public void prepare();
    abstract public void process();
    abstract public void reset();
}
