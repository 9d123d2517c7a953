package de.bridalix.mobiletuner.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.bridalix.mobiletuner.settings.Settings2;

/**
 * Reads the microphone as 16-bit mono PCM. recorder stays null when no sampling rate can be
 * opened; sampleRate holds the rate the recorder runs at.
 */
public class AudioSignalProcessor extends SignalProcessor {
    private static final int[] SAMPLE_RATES = {44100, 22050, 16000, 11025, 8000};
    private static final int WINDOW_SIZE = 8192;

    public AudioSignalProcessor() {
        for (int rate : SAMPLE_RATES) {
            int minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) {
                continue;
            }
            bufferSize = Math.max(WINDOW_SIZE, minimum / 2);
            AudioRecord candidate = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            if (candidate.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder = candidate;
                sampleRate = rate;
                sampleBuffer = new short[bufferSize];
                window = new double[bufferSize];
                return;
            }
            candidate.release();
        }
    }

    @Override
    public void process() {
        recorder.startRecording();
    }

    /**
     * Blocks until a window of new samples is read, then applies the gain (seekbar 0..100 =
     * -50..+50 dB) and sets the level and the peak in dB of full scale (above 0 = clipping).
     */
    @Override
    public void prepare() {
        int read = 0;
        while (read < bufferSize) {
            int n = recorder.read(sampleBuffer, read, bufferSize - read);
            if (n <= 0) {
                break;
            }
            read += n;
        }
        double factor = Math.pow(10.0, (Settings2.gain - 50) / 20.0);
        double peak = 0;
        for (int i = 0; i < bufferSize; i++) {
            window[i] = sampleBuffer[i] * factor;
            peak = Math.max(peak, Math.abs(window[i]));
        }
        level = (float) (peak / 32768.0);
        volumeDb = (short) Math.max(-99, Math.round(20.0 * Math.log10(peak / 32767.0)));
    }

    @Override
    public void reset() {
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
        }
        recorder.release();
    }
}
