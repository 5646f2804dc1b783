/*
 * STAND-IN, not vendor code: the recording session shared by the stand-in speech SDKs in stubs/
 * (com.iflytek.cloud and com.unisound.edu.oraleval.sdk.sep15), which no registry serves.
 *
 * A session runs on the main looper: every 100 ms a step reads one chunk of 16 kHz, 16-bit mono
 * PCM from the microphone (android.media.AudioRecord, non-blocking). A chunk is voiced when its RMS
 * is above VOICE_RMS. With voice detection, no voice within bosMs ends the session as "no voice",
 * and voice followed by eosMs of silence ends it as "voice end".
 *
 * Scores, the stand-in's own formula in place of cloud scoring: each word of the text is given
 * WORD_MS of voiced audio, in reading order. Word i (from 0) scores
 *     100 * fluency * clamp((voicedMs - WORD_MS * i) / WORD_MS, 0, 1)
 * where fluency is the voiced share of the audio up to the end of the last voiced chunk. The total
 * score is the mean of the word scores.
 */
package speech.standin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SpeechSession implements Runnable {
    public static final int SAMPLE_RATE = 16000;
    public static final int CHUNK_MS = 100;
    public static final int CHUNK_BYTES = SAMPLE_RATE * 2 * CHUNK_MS / 1000;
    public static final double VOICE_RMS = 1000;
    public static final double FULL_VOLUME_RMS = 10000;
    public static final int WORD_MS = 300;
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}']+");

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    protected final List<String> words = new ArrayList<>();
    protected boolean ended;
    protected int voicedMs;
    private int elapsedMs;
    private int spokenMs;
    private int bosMs;
    private int eosMs;
    private AudioRecord recorder;

    protected SpeechSession(String text) {
        Matcher matcher = WORD.matcher(text == null ? "" : text);
        while (matcher.find()) {
            words.add(matcher.group());
        }
    }

    /** One chunk was taken: its bytes, its RMS and whether it is voiced. */
    protected abstract void onChunk(byte[] chunk, int length, double rms, boolean voiced);

    /** Voice detection: no voice came within bosMs. */
    protected abstract void onNoVoice();

    /** Voice detection: eosMs of silence followed the voice. */
    protected abstract void onVoiceEnd();

    /** Starts reading the microphone; a window of Integer.MAX_VALUE turns that check off. */
    protected void record(int bosMs, int eosMs) {
        this.bosMs = bosMs;
        this.eosMs = eosMs;
        int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 4 * CHUNK_BYTES));
        recorder.startRecording();
        handler.postDelayed(this, CHUNK_MS);
    }

    protected int audioSessionId() {
        return recorder == null ? 0 : recorder.getAudioSessionId();
    }

    @Override
    public void run() {
        byte[] chunk = new byte[CHUNK_BYTES];
        int length = recorder.read(chunk, 0, chunk.length, AudioRecord.READ_NON_BLOCKING);
        if (length > 0) {
            feed(chunk, length);
        }
        if (ended) {
            return;
        }
        if (voicedMs == 0 && elapsedMs >= bosMs) {
            onNoVoice();
        } else if (voicedMs > 0 && elapsedMs - spokenMs >= eosMs) {
            onVoiceEnd();
        } else {
            handler.postDelayed(this, CHUNK_MS);
        }
    }

    /** Takes PCM that is not from the microphone, in chunks of CHUNK_BYTES. */
    public void write(byte[] data, int offset, int length) {
        for (int start = offset; start < offset + length && !ended; start += CHUNK_BYTES) {
            int size = Math.min(CHUNK_BYTES, offset + length - start);
            byte[] chunk = new byte[size];
            System.arraycopy(data, start, chunk, 0, size);
            feed(chunk, size);
        }
    }

    private void feed(byte[] chunk, int length) {
        audio.write(chunk, 0, length);
        ByteBuffer samples = ByteBuffer.wrap(chunk, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int count = length / 2;
        for (int i = 0; i < count; i++) {
            double sample = samples.getShort();
            sum += sample * sample;
        }
        double rms = count == 0 ? 0 : Math.sqrt(sum / count);
        boolean voiced = rms > VOICE_RMS;
        int millis = length * 1000 / (2 * SAMPLE_RATE);
        elapsedMs += millis;
        if (voiced) {
            voicedMs += millis;
            spokenMs = elapsedMs;
        }
        onChunk(chunk, length, rms, voiced);
    }

    /** Ends the recording; nothing posted before this runs. */
    public void finish() {
        ended = true;
        handler.removeCallbacksAndMessages(null);
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    protected static int volume(double rms, int max) {
        return (int) Math.min(max, Math.round(rms * max / FULL_VOLUME_RMS));
    }

    protected double wordScore(int index) {
        double fluency = spokenMs == 0 ? 0 : (double) voicedMs / spokenMs;
        double covered = Math.max(0, Math.min(1, (voicedMs - WORD_MS * index) / (double) WORD_MS));
        return Math.round(1000 * fluency * covered) / 10.0;
    }

    protected double totalScore() {
        double sum = 0;
        for (int i = 0; i < words.size(); i++) {
            sum += wordScore(i);
        }
        return words.isEmpty() ? 0 : Math.round(10 * sum / words.size()) / 10.0;
    }

    /** Writes the session's audio, as a WAV file with its header or as raw PCM. */
    protected void save(File file, boolean wav) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (wav) {
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes()).putInt(36 + audio.size()).put("WAVEfmt ".getBytes())
                        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
                        .putInt(2 * SAMPLE_RATE).putShort((short) 2).putShort((short) 16)
                        .put("data".getBytes()).putInt(audio.size());
                out.write(header.array());
            }
            audio.writeTo(out);
        }
    }
}
