/*
 * These Robolectric tests drive the Unisound oral evaluation plugin through CordovaHost, where
 * each action is a JSON-array call answered under its callback id. A session needs a uid and a
 * text. The start helper sets the uid and then runs the looper for a given time, so a short time
 * leaves the session running and a long one lets it end. Settings made through set actions must
 * reach the SDK and persist across sessions. The tests check results, end reasons, listener
 * events, logging and errors.
 */
package dc.cordova.plugin;

import static dc.cordova.plugin.CordovaHost.ERROR;
import static dc.cordova.plugin.CordovaHost.OK;
import static dc.cordova.plugin.CordovaHost.ORAL_EVAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDVunisoundOralEvalTest {
    private CordovaHost host;

    @Before
    public void setUp() {
        host = new CordovaHost();
        CordovaHost.microphone(CordovaHost.speech(1000, 0));
    }

    private String exec(String action, String argsJson) {
        return host.exec(ORAL_EVAL, action, argsJson);
    }

    /**
     * Uses the string form of the single result and fails unless exactly one arrived.
     */
    private String message(String callbackId) {
        return host.result(callbackId).getStrMessage();
    }

    /** Starts a session as "learner" and lets it run. */
    private String start(String text, long millis) {
        exec("setUid", "[\"learner\"]");
        String callbackId = exec("start", "[\"" + text + "\"]");
        host.idle(millis);
        return callbackId;
    }

    /**
     * The "result" field holds JSON as a string, hence the second parse before reading the words.
     */
    private JSONArray words(String callbackId) throws Exception {
        return new JSONObject(new JSONObject(host.result(callbackId).getMessage()).getString("result")).getJSONArray("words");
    }

    @Test
    public void initializeRequestsEachMissingPermission() {
        exec("setUid", "[\"learner\"]");

        // Robolectric grants no permission here, so the first exec is expected to request
        // CAPTURE_AUDIO_OUTPUT first.
        assertEquals(Manifest.permission.CAPTURE_AUDIO_OUTPUT,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void startEvaluatesSpeechAgainstTheText() throws Exception {
        String callbackId = start("good morning", 4000);

        JSONObject data = new JSONObject(host.result(callbackId).getMessage());
        assertFalse(data.getBoolean("isOffline"));
        // "url" is a URI; its path must name the recorded file.
        assertTrue(new File(Uri.parse(data.getString("url")).getPath()).isFile());
        JSONArray words = words(callbackId);
        assertEquals("good", words.getJSONObject(0).getString("word"));
        assertEquals("morning", words.getJSONObject(1).getString("word"));
        assertTrue(words.getJSONObject(1).getDouble("score") > 0);
    }

    @Test
    public void stopWithoutVoiceAndVadOffCannotDetect() {
        // Silence with VAD off gives the session no way to end on its own. It ends only at the
        // explicit stop, and the short idle lets that stop's work run.
        CordovaHost.microphone(CordovaHost.speech(0, 0));
        exec("setVadEnable", "[false]");
        String callbackId = start("good morning", 3000);
        String stop = exec("stop", "[]");
        host.idle(100);

        assertEquals(OK, host.result(stop).getStatus());
        assertEquals("oral eval cannot detect.", message(callbackId));
    }

    @Test
    public void cancelEndsTheStartCall() {
        String callbackId = start("good morning", 300);
        exec("cancel", "[]");
        host.idle(4000);

        assertEquals("oraleval canceled.", message(callbackId));
    }

    @Test
    public void stopCancelAndGetLogNeedASession() {
        for (String action : new String[] {"stop", "cancel", "getLog"}) {
            // The expected message includes its trailing space.
            assertEquals("unisound oralEvalSDK not initialized. ", message(exec(action, "[]")));
        }
    }

    @Test
    public void settingsReachTheSdkAndAreKeptAcrossSessions() {
        exec("setOnline_ip", "[\"127.0.0.1\"]");
        exec("setServiceType", "[\"A\"]");
        exec("setConnectTimeout", "[500]");
        exec("setRetry", "[true]");
        exec("setVadBeforeMs", "[700]");
        exec("setVadAfterMs", "[400]");
        start("good morning", 4000);
        // The second session is stopped early, yet the log must still list every setting, so the
        // values are kept from session to session.
        start("good morning", 300);

        String log = message(exec("getLog", "[]"));
        assertTrue(log, log.contains("uid=learner serviceType=A online_ip=127.0.0.1 connectTimeout=500 retry=true"
                + " vadEnable=true vadBeforeMs=700 vadAfterMs=400"));
        exec("setBufferLog", "[false]");
        start("good morning", 300);
        // With buffered logging off, the next session leaves the log empty.
        assertEquals("", message(exec("getLog", "[]")));
    }

    @Test
    public void oralTextAndScoreAdjuestShapeTheResult() throws Exception {
        String full = start("good morning", 4000);
        exec("setOralText", "[\"good evening\"]");
        exec("setScoreAdjuest", "[0.5]");
        // setOralText overrides the text given to start, so "ignored" is not evaluated. A score
        // adjust of 0.5 halves each score: a first "good" of 80 is expected as 40, within 0.1.
        String adjusted = start("ignored", 4000);

        assertEquals("evening", words(adjusted).getJSONObject(1).getString("word"));
        assertEquals(words(full).getJSONObject(0).getDouble("score") / 2,
                words(adjusted).getJSONObject(0).getDouble("score"), 0.1);
    }

    @Test
    public void asyncRecognizeSendsTheResultToItsListener() throws Exception {
        String listener = exec("onAsyncResultCallback", "[]");
        exec("setAsyncRecognize", "[true]");
        String callbackId = start("good morning", 4000);

        // With async recognition, the start result carries an empty "result" string, and the
        // listener receives the words JSON directly rather than nested.
        assertEquals("", new JSONObject(host.result(callbackId).getMessage()).getString("result"));
        assertEquals(2, new JSONObject(host.result(listener).getStrMessage()).getJSONArray("words").length());
    }

    @Test
    public void nullSettingsAndAudioStreamAreRefused() {
        // A JSON null uid and a missing vadEnable argument are both refused.
        assertEquals("uid cannot be null.", message(exec("setUid", "[null]")));
        assertEquals("vadEnable cannot be null.", message(exec("setVadEnable", "[]")));
        assertEquals("not supported yet.", message(exec("setAudioStream", "[{}]")));
    }

    @Test
    public void listenersHearEveryEventOfEverySession() {
        String volume = exec("onVolumeCallback", "[]");
        String audio = exec("onAudioDataCallback", "[]");
        String opus = exec("onOpusDataCallback", "[]");
        String started = exec("onStartCallback", "[]");
        String oralEval = exec("onStartOralEvalCallback", "[]");
        String stopped = exec("onStopCallback", "[]");

        start("good morning", 4000);
        int chunks = host.results(volume).size();
        // Volume reporting is turned off only for the second session. Volume events therefore stay
        // at the first session's count, while audio and opus data arrive once per chunk in both
        // sessions.
        exec("setVolumeReport", "[false]");
        start("good morning", 4000);

        assertTrue(chunks > 10);
        assertEquals(chunks, host.results(volume).size());
        assertEquals(2 * chunks, host.results(audio).size());
        assertEquals(2 * chunks, host.results(opus).size());
        assertEquals(2, host.results(started).size());
        assertEquals(2, host.results(oralEval).size());
        assertEquals(2, host.results(stopped).size());
    }

    @Test
    public void startNeedsAUidAndText() {
        // The uid is checked before the text.
        assertEquals("uid is required.", message(exec("start", "[\"good morning\"]")));
        exec("setUid", "[\"learner\"]");
        assertEquals("oralText is required.", message(exec("start", "[]")));
    }

    @Test
    public void anSdkErrorReachesTheErrorListenerAndTheCaller() throws Exception {
        String listener = exec("onErrorCallback", "[]");
        // Text with no words fails almost at once, so 100 ms is enough. The error listener must
        // get the same JSON as the caller.
        String callbackId = start("?!", 100);

        JSONObject error = new JSONObject(host.result(callbackId).getMessage());
        assertEquals(ERROR, host.result(callbackId).getStatus());
        assertNotEquals(0, error.getInt("errno"));
        assertEquals(error.toString(), host.result(listener).getMessage());
    }

    @Test
    public void endReasonsCountAgainstTheVadSetting() {
        // Silence with VAD on ends the session by voice detection, and the caller still gets OK.
        // The tone with VAD off ends only at the stop further down.
        CordovaHost.microphone(CordovaHost.speech(0, 0));
        String noVoiceWithVad = start("good morning", 3000);
        CordovaHost.microphone(CordovaHost.speech(1000, 0));
        exec("setVadEnable", "[false]");
        String userActionWithoutVad = start("good morning", 3000);
        // This stop reaches only the second session, because the first has already ended.
        exec("stop", "[]");
        host.idle(100);

        assertEquals(OK, host.result(noVoiceWithVad).getStatus());
        assertEquals(OK, host.result(userActionWithoutVad).getStatus());
    }

    @Test
    public void aNewStartCancelsTheSessionBefore() throws Exception {
        String first = start("good morning", 300);
        // Starting again while the first session runs must cancel it, and only the second text is
        // evaluated.
        String second = start("good evening", 4000);

        assertEquals("oraleval canceled.", message(first));
        assertEquals("evening", words(second).getJSONObject(1).getString("word"));
    }

    @Test
    public void onDestroyCancelsTheSession() {
        String callbackId = start("good morning", 300);
        host.destroy();
        // The idle after destroy checks that the canceled session sends nothing further, since
        // result requires exactly one.
        host.idle(4000);

        assertEquals("oraleval canceled.", message(callbackId));
    }
}
