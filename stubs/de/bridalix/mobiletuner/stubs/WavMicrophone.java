/*
 * Test microphone for Robolectric: it parses a 16-bit PCM mono WAV file and gives each AudioRecord
 * its own source. Each source resamples the file linearly to the recorder's rate and paces the
 * reads in real time, then returns silence once the file ends.
 */
package de.bridalix.mobiletuner.stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the phone's microphone under Robolectric: every AudioRecord the app opens hears a
 * 16-bit PCM mono WAV file, resampled to the recorder's rate and paced in real time, then silence.
 */
public class WavMicrophone implements ShadowAudioRecord.AudioRecordSourceProvider {
    private final short[] samples;
    private final int sampleRate;
    private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new WeakHashMap<>();
    private volatile long playingSince;

    public WavMicrophone(byte[] wav) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            throw new IOException("not a RIFF WAVE file");
        }
        int rate = 0;
        short[] data = null;
        for (int chunk = 12; chunk + 8 <= wav.length; ) {
            int id = in.getInt(chunk);
            int size = in.getInt(chunk + 4);
            if (id == 0x20746d66) { // "fmt "
                if (in.getShort(chunk + 8) != 1 || in.getShort(chunk + 10) != 1 || in.getShort(chunk + 22) != 16) {
                    throw new IOException("only 16-bit PCM mono is supported");
                }
                rate = in.getInt(chunk + 12);
            } else if (id == 0x61746164) { // "data"
                size = Math.min(size, wav.length - chunk - 8);
                data = new short[size / 2];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.getShort(chunk + 8 + 2 * i);
                }
            }
            chunk += 8 + size + (size & 1);
        }
        if (rate <= 0 || data == null) {
            throw new IOException("no fmt or data chunk");
        }
        samples = data;
        sampleRate = rate;
    }

    public static WavMicrophone fromFile(String path) throws IOException {
        return new WavMicrophone(Files.readAllBytes(Paths.get(path)));
    }

    /**
     * The file's length in seconds.
     */
    public double duration() {
        return samples.length / (double) sampleRate;
    }

    /**
     * Seconds since the newest recorder began to hear the file, 0 before any has.
     */
    public double played() {
        return playingSince == 0 ? 0 : (System.nanoTime() - playingSince) / 1e9;
    }

    /**
     * Plugs this microphone in for every recorder opened from now on.
     */
    public void install() {
        ShadowAudioRecord.setSourceProvider(this);
    }

    /**
     * Robolectric asks for the source on every read: each recorder keeps its own.
     */
    @Override
    public synchronized ShadowAudioRecord.AudioRecordSource get(final AudioRecord recorder) {
        ShadowAudioRecord.AudioRecordSource source = sources.get(recorder);
        if (source == null) {
            source = newSource(recorder.getSampleRate());
            sources.put(recorder, source);
        }
        return source;
    }

    private ShadowAudioRecord.AudioRecordSource newSource(final int recorderRate) {
        return new ShadowAudioRecord.AudioRecordSource() {
            private long delivered;
            private long startNanos;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                if (delivered == 0) {
                    startNanos = System.nanoTime();
                    playingSince = startNanos;
                }
                // Every read sleeps until its samples are due, even when isBlocking is false. A
                // real AudioRecord in non-blocking mode returns at once.
                long due = startNanos + (delivered + sizeInShorts) * 1_000_000_000L / recorderRate;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                for (int i = 0; i < sizeInShorts; i++) {
                    double position = (delivered + i) * (double) sampleRate / recorderRate;
                    int index = (int) position;
                    double value = 0;
                    if (index + 1 < samples.length) {
                        value = samples[index] + (samples[index + 1] - samples[index]) * (position - index);
                    }
                    audioData[offsetInShorts + i] = (short) value;
                }
                delivered += sizeInShorts;
                return sizeInShorts;
            }
        };
    }
}
