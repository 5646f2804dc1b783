/*
 * STAND-IN for the oral evaluation SDK's factory, which no registry serves; no cloud scoring and
 * no offline engine. A session follows speech.standin.SpeechSession, whose header states the score
 * formula; the scores are multiplied by scoreAdjuest (at most 100). The result is JSON:
 * {"score": total, "words": [{"word": word, "score": score}, ...]}. The audio is saved as a WAV
 * file in the app's cache folder: the stand-in encodes neither MP3 nor Opus, so onOpusData gets
 * the PCM chunk too. Audio comes from the microphone only; an audio stream is kept, not read.
 */
package com.unisound.edu.oraleval.sdk.sep15;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import speech.standin.SpeechSession;

/**
 * start builds a Session that, unless the text holds no word, begins recording in its constructor
 * and reports onStartOralEval and then onStart. With no word it reports onError on the next looper
 * step instead. Each chunk goes to onAudioData and onOpusData, and to onVolume when volumeReport
 * is set. Voice detection or stop leads to end, which scores the words, saves the audio and calls
 * onStop. When asyncRecognize is set, onStop gets an empty result and onAsyncResult follows. The
 * over flag, set on end, error or cancel, keeps cancel from reporting afterwards.
 */
public class OralEvalSDKFactory {
    private static final int ERRNO_NO_TEXT = 1;
    private static final int ERRNO_AUDIO_FILE = 2;
    private static final int MAX_VOLUME = 100;

    public static class StartConfig {
        private String oralText;
        private String uid;
        private String onlineIp;
        private boolean vadEnable = true;
        private int vadBeforeMs = 3000;
        private int vadAfterMs = 3000;
        private boolean useOfflineWhenFailedToConnectToServer;
        private String serviceType;
        private float scoreAdjuest = 1;
        private int connectTimeout;
        private boolean volumeReport;
        private InputStream audioStream;
        private boolean mp3Audio;
        private boolean bufferLog;
        private boolean asyncRecognize;
        private boolean reTry;
        private String appKey;

        public StartConfig(String oralText) {
            this.oralText = oralText;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setOnline_ip(String onlineIp) {
            this.onlineIp = onlineIp;
        }

        public void setVadEnable(boolean vadEnable) {
            this.vadEnable = vadEnable;
        }

        public void setVadBeforeMs(int vadBeforeMs) {
            this.vadBeforeMs = vadBeforeMs;
        }

        public void setVadAfterMs(int vadAfterMs) {
            this.vadAfterMs = vadAfterMs;
        }

        public void set_useOfflineWhenFailedToConnectToServer(boolean useOffline) {
            this.useOfflineWhenFailedToConnectToServer = useOffline;
        }

        public void setOralText(String oralText) {
            this.oralText = oralText;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        public void setScoreAdjuest(float scoreAdjuest) {
            this.scoreAdjuest = scoreAdjuest;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setVolumeReport(boolean volumeReport) {
            this.volumeReport = volumeReport;
        }

        public void setAudioStream(InputStream audioStream) {
            this.audioStream = audioStream;
        }

        public void setMp3Audio(boolean mp3Audio) {
            this.mp3Audio = mp3Audio;
        }

        public void setBufferLog(boolean bufferLog) {
            this.bufferLog = bufferLog;
        }

        public void setAsyncRecognize(boolean asyncRecognize) {
            this.asyncRecognize = asyncRecognize;
        }

        public void setReTry(boolean reTry) {
            this.reTry = reTry;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }
    }

    public static IOralEvalSDK start(Context context, StartConfig config, IOralEvalSDK.ICallback callback) {
        return new Session(context, config, callback);
    }

    /** The stand-in never falls back to an offline engine, so there is nothing to release. */
    public static void cleanupOfflineSDK(Context context) {
    }

    private static class Session extends SpeechSession implements IOralEvalSDK {
        private final Context context;
        private final StartConfig config;
        private final ICallback callback;
        private final StringBuilder log = new StringBuilder();
        private boolean over;

        Session(Context context, StartConfig config, ICallback callback) {
            super(config.oralText);
            this.context = context;
            this.config = config;
            this.callback = callback;
            log("config uid=" + config.uid + " serviceType=" + config.serviceType + " online_ip=" + config.onlineIp
                    + " connectTimeout=" + config.connectTimeout + " retry=" + config.reTry
                    + " vadEnable=" + config.vadEnable + " vadBeforeMs=" + config.vadBeforeMs
                    + " vadAfterMs=" + config.vadAfterMs);
            if (words.isEmpty()) {
                ended = true;
                handler.post(() -> fail(new SDKError("input", ERRNO_NO_TEXT, 0, "no word in the text")));
                return;
            }
            callback.onStartOralEval();
            int off = Integer.MAX_VALUE;
            record(config.vadEnable ? config.vadBeforeMs : off, config.vadEnable ? config.vadAfterMs : off);
            log("start");
            callback.onStart(this, audioSessionId());
        }

        private void log(String line) {
            log.append(line).append('\n');
        }

        @Override
        protected void onChunk(byte[] chunk, int length, double rms, boolean voiced) {
            if (config.volumeReport) {
                callback.onVolume(this, volume(rms, MAX_VOLUME));
            }
            callback.onAudioData(this, chunk, 0, length);
            callback.onOpusData(this, chunk, 0, length);
        }

        @Override
        protected void onNoVoice() {
            end(EndReason.NoVoice);
        }

        @Override
        protected void onVoiceEnd() {
            end(EndReason.VoiceEnd);
        }

        @Override
        public void stop() {
            if (!ended) {
                finish();
                EndReason reason = voicedMs == 0 ? EndReason.NoVoice : EndReason.UserAction;
                handler.post(() -> end(reason));
            }
        }

        @Override
        public void cancel() {
            if (!over) {
                over = true;
                finish();
                log("cancel");
                callback.onCancel();
            }
        }

        @Override
        public String getLog() {
            return config.bufferLog ? log.toString() : "";
        }

        private void fail(SDKError error) {
            over = true;
            log("error " + error);
            callback.onError(this, error, null);
        }

        private void end(EndReason reason) {
            finish();
            String result;
            File file;
            try {
                result = result();
                file = File.createTempFile("oraleval", ".wav", context.getCacheDir());
                save(file, true);
            } catch (IOException | JSONException exc) {
                fail(new SDKError("audio", ERRNO_AUDIO_FILE, 0, exc.getMessage()));
                return;
            }
            over = true;
            log("stop " + reason);
            String url = Uri.fromFile(file).toString();
            if (config.asyncRecognize) {
                callback.onStop(this, "", false, url, reason);
                handler.post(() -> callback.onAsyncResult(this, result));
            } else {
                callback.onStop(this, result, false, url, reason);
            }
        }

        private String result() throws JSONException {
            JSONArray scores = new JSONArray();
            for (int i = 0; i < words.size(); i++) {
                scores.put(new JSONObject().put("word", words.get(i)).put("score", adjust(wordScore(i))));
            }
            return new JSONObject().put("score", adjust(totalScore())).put("words", scores).toString();
        }

        private double adjust(double score) {
            return Math.min(100, Math.round(10 * score * config.scoreAdjuest) / 10.0);
        }
    }
}
