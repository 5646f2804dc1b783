/*
 * STAND-IN for the speech SDK's evaluator, which no registry serves; no cloud scoring. Parameters
 * are a plain map. A session follows speech.standin.SpeechSession, whose header states the score
 * formula: audio comes from the microphone, or from writeAudio when audio_source is "-1"; on the
 * microphone, vad_bos and vad_eos are its voice detection windows. The result is XML:
 * <xml_result category language content total_score> with a <word content score/> per word.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import speech.standin.SpeechSession;

public class SpeechEvaluator {
    private static final int ERROR_NO_TEXT = 1;
    private static final int ERROR_NO_SPEECH = 2;
    private static final int ERROR_NO_AUDIO = 3;
    private static final int ERROR_AUDIO_FILE = 4;
    private static final int ERROR_DESTROYED = 5;
    private static final int MAX_VOLUME = 30;

    private final Map<String, String> parameters = new HashMap<>();
    private Session session;
    private boolean destroyed;

    /** The second argument stands for the SDK's init listener, which the plugin never passes. */
    public static SpeechEvaluator createEvaluator(Context context, Object initListener) {
        // Each call builds a new evaluator here, even before SpeechUtility.createUtility, and the
        // init listener is ignored; the SDK keeps one shared instance and gives null until the
        // utility exists.
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public int startEvaluating(String text, String params, EvaluatorListener listener) {
        cancel();
        session = new Session(text, listener);
        // Always 0 in this stub: an empty text or a destroyed evaluator is reported only later,
        // through listener.onError on the main looper, whereas the SDK can return an error code
        // here.
        return 0;
    }

    public int writeAudio(byte[] data, int offset, int length) {
        if (session != null && "-1".equals(parameters.get(SpeechConstant.AUDIO_SOURCE))) {
            session.write(data, offset, length);
        }
        return 0;
    }

    public void stopEvaluating() {
        if (session != null) {
            session.stop();
        }
    }

    public void cancel() {
        if (session != null) {
            session.finish();
            session = null;
        }
    }

    public boolean destroy() {
        cancel();
        destroyed = true;
        return true;
    }

    private int number(String key) {
        try {
            return Integer.parseInt(parameters.get(key));
        } catch (NumberFormatException exc) {
            return Integer.MAX_VALUE;
        }
    }

    private class Session extends SpeechSession {
        private final EvaluatorListener listener;
        private final String text;
        private boolean begun;

        Session(String text, EvaluatorListener listener) {
            super(text);
            this.text = text;
            this.listener = listener;
            if (destroyed || words.isEmpty()) {
                ended = true;
                SpeechError error = destroyed ? new SpeechError(ERROR_DESTROYED, "evaluator destroyed")
                        : new SpeechError(ERROR_NO_TEXT, "no word in the text");
                handler.post(() -> listener.onError(error));
            } else if (!"-1".equals(parameters.get(SpeechConstant.AUDIO_SOURCE))) {
                record(number(SpeechConstant.VAD_BOS), number(SpeechConstant.VAD_EOS));
            }
        }

        @Override
        protected void onChunk(byte[] chunk, int length, double rms, boolean voiced) {
            listener.onVolumeChanged(volume(rms, MAX_VOLUME), chunk);
            if (voiced && !begun) {
                begun = true;
                listener.onBeginOfSpeech();
            }
        }

        @Override
        protected void onNoVoice() {
            finish();
            listener.onError(new SpeechError(ERROR_NO_SPEECH, "no speech within vad_bos"));
        }

        @Override
        protected void onVoiceEnd() {
            stop();
        }

        void stop() {
            if (ended) {
                return;
            }
            finish();
            listener.onEndOfSpeech();
            if (audio.size() == 0) {
                listener.onError(new SpeechError(ERROR_NO_AUDIO, "no audio"));
                return;
            }
            try {
                String path = parameters.get(SpeechConstant.ISE_AUDIO_PATH);
                if (path != null) {
                    save(new File(path), "wav".equals(parameters.get(SpeechConstant.AUDIO_FORMAT)));
                }
                listener.onResult(new EvaluatorResult(xml()), true);
            } catch (IOException exc) {
                listener.onError(new SpeechError(ERROR_AUDIO_FILE, "audio file: " + exc.getMessage()));
            }
        }

        private String xml() throws IOException {
            StringWriter writer = new StringWriter();
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(writer);
            xml.startDocument("utf-8", null);
            xml.startTag(null, "xml_result");
            xml.attribute(null, "category", String.valueOf(parameters.get(SpeechConstant.ISE_CATEGORY)));
            xml.attribute(null, "language", String.valueOf(parameters.get(SpeechConstant.LANGUAGE)));
            xml.attribute(null, "content", text);
            xml.attribute(null, "total_score", String.valueOf(totalScore()));
            for (int i = 0; i < words.size(); i++) {
                xml.startTag(null, "word");
                xml.attribute(null, "content", words.get(i));
                xml.attribute(null, "score", String.valueOf(wordScore(i)));
                xml.endTag(null, "word");
            }
            xml.endTag(null, "xml_result");
            xml.endDocument();
            return writer.toString();
        }
    }
}
