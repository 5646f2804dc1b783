/*
 * These Robolectric tests drive the iFlytek ISE plugin through CordovaHost, which calls each
 * action as the JS bridge would and keeps every result under its callback id. A microphone
 * provider feeds synthetic PCM to each AudioRecord the plugin opens. Advancing the main looper
 * with idle() lets sessions run and report. The tests check initialization, evaluation from the
 * microphone or from writeAudio, cancel and destroy, parameter names, listener callbacks and
 * refusal of bad arguments. Listener actions are registered before startListening so that they
 * receive that session's events.
 */
package dc.cordova.plugin;

import static dc.cordova.plugin.CordovaHost.ERROR;
import static dc.cordova.plugin.CordovaHost.OK;
import static dc.cordova.plugin.CordovaHost.ISE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDViflytekISETest {
    private CordovaHost host;

    @Before
    public void setUp() {
        host = new CordovaHost();
        // speech(1000, 0) is 32000 bytes, one second of a 220 Hz tone at 16 kHz, 16-bit, and the
        // provider gives silence after it. The provider is static, so each test that needs other
        // audio replaces it before starting a session.
        CordovaHost.microphone(CordovaHost.speech(1000, 0));
    }

    /**
     * host.result throws unless exactly one result reached the callback, so this parse also
     * asserts that the call was answered once.
     */
    private JSONObject json(String callbackId) throws Exception {
        return new JSONObject(host.result(callbackId).getMessage());
    }

    /**
     * The text is put into the JSON array unescaped, so it must not contain quotes or backslashes.
     * The tests rely on four seconds of looper time being enough for the session to end and
     * report.
     */
    private String listen(String text) {
        String callbackId = host.exec(ISE, "startListening", "[\"" + text + "\"]");
        host.idle(4000);
        return callbackId;
    }

    @Test
    public void initializeReadsTheAppIdSetsDefaultsAndRequestsMissingPermissions() {
        // Only CAMERA is granted. The test expects the plugin, created on its first exec, to
        // request the permissions it still lacks, with ACCESS_FINE_LOCATION first in the last
        // request.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String path = host.exec(ISE, "getParameter", "[\"ISE_AUDIO_PATH\"]");

        assertEquals("YOUR_APP_ID", SpeechUtility.getUtility().getParameter("appid"));
        // Only the prefix is compared, because the file name that follows the cache folder's msc
        // folder is not fixed.
        String expected = host.activity.getCacheDir().getAbsolutePath() + "/msc/";
        assertTrue(host.result(path).getStrMessage().startsWith(expected));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void startListeningEvaluatesSpeechFromTheMicrophone() throws Exception {
        // The message carries both the parsed evaluation under "result" and the saved recording's
        // file under "path".
        JSONObject data = json(listen("hello world"));

        JSONObject result = data.getJSONObject("result");
        assertEquals("hello world", result.getString("content"));
        assertEquals(2, result.getJSONArray("words").length());
        assertTrue(result.getDouble("total_score") > 0);
        byte[] audio = Files.readAllBytes(new File(data.getString("path")).toPath());
        // "RIFF" is the first chunk id of a WAV file, so the recording is expected to be saved as
        // WAV.
        assertEquals("RIFF", new String(audio, 0, 4));
    }

    @Test
    public void writeAudioFeedsAFileAndStopListeningEndsTheSession() throws Exception {
        // A first microphone session produces a real recording. AUDIO_SOURCE "-1" then makes the
        // evaluator take audio only from writeAudio.
        String recorded = json(listen("good")).getString("path");
        host.exec(ISE, "setParameter", "[{\"key\":\"AUDIO_SOURCE\",\"parameter\":\"-1\"}]");

        String callbackId = host.exec(ISE, "startListening", "[\"hello world\"]");
        // These calls run with no idle in between: the file is fed, a missing ".none" file must
        // give ERROR, and stopListening then delivers the result to the startListening callback.
        String write = host.exec(ISE, "writeAudio", "[{\"filePath\":\"" + recorded + "\"}]");
        String unreadable = host.exec(ISE, "writeAudio", "[{\"filePath\":\"" + recorded + ".none\"}]");
        String stop = host.exec(ISE, "stopListening", "[]");

        assertEquals(OK, host.result(write).getStatus());
        assertEquals(ERROR, host.result(unreadable).getStatus());
        assertEquals(OK, host.result(stop).getStatus());
        JSONObject data = json(callbackId);
        assertEquals(2, data.getJSONObject("result").getJSONArray("words").length());
        // The new session must save to a different file than the one it was fed.
        assertNotEquals(recorded, data.getString("path"));
        assertTrue(new File(data.getString("path")).isFile());
    }

    @Test
    public void cancelTellsTheCancelListenerAndDropsTheSession() {
        String listener = host.exec(ISE, "onCancelCallback", "[]");
        String callbackId = host.exec(ISE, "startListening", "[\"hello world\"]");

        // cancel answers OK itself, and after the idle only the cancel listener has heard
        // anything.
        assertEquals(OK, host.result(host.exec(ISE, "cancel", "[]")).getStatus());
        host.idle(4000);

        assertEquals(1, host.results(listener).size());
        assertEquals(0, host.results(callbackId).size());
    }

    @Test
    public void destroyReleasesTheEvaluator() throws Exception {
        String running = host.exec(ISE, "startListening", "[\"hello world\"]");
        // Destroying while a session runs must answer the running call with a cancel message. A
        // later session is expected to fail with a non-zero errorCode.
        assertEquals(OK, host.result(host.exec(ISE, "destroy", "[]")).getStatus());
        String after = listen("hello world");

        assertEquals("Speech evaluate canceled", host.result(running).getStrMessage());
        assertEquals(ERROR, host.result(after).getStatus());
        assertNotEquals(0, json(after).getInt("errorCode"));
    }

    @Test
    public void parametersGoByTheirSpeechConstantNames() {
        String set = host.exec(ISE, "setParameter", "[{\"key\":\"LANGUAGE\",\"parameter\":\"zh_cn\"}]");
        String get = host.exec(ISE, "getParameter", "[\"LANGUAGE\"]");
        assertEquals(OK, host.result(set).getStatus());
        assertEquals("zh_cn", host.result(get).getStrMessage());

        // An unknown name is still set under the raw key, and the caller is told it is not accepted.
        String raw = host.exec(ISE, "setParameter", "[{\"key\":\"language\",\"parameter\":\"en_us\"}]");
        assertEquals("Parameter Key not acceptable", host.result(raw).getStrMessage());
        // "en_us" comes back under LANGUAGE because, with these classes, the raw key "language" is
        // the same string as SpeechConstant.LANGUAGE.
        assertEquals("en_us", host.result(host.exec(ISE, "getParameter", "[\"LANGUAGE\"]")).getStrMessage());
        // The raw name is refused on read even though a value is stored under it.
        assertEquals("Parameter Key not acceptable",
                host.result(host.exec(ISE, "getParameter", "[\"language\"]")).getStrMessage());
    }

    @Test
    public void listenersHearEveryEventOfEverySession() throws Exception {
        String volume = host.exec(ISE, "onVolumeChangeCallback", "[]");
        String begin = host.exec(ISE, "onBeginOfSpeechCallback", "[]");
        String end = host.exec(ISE, "onEndOfSpeechCallback", "[]");
        String result = host.exec(ISE, "onResultCallback", "[]");

        listen("hello world");
        // Both sessions hear the same microphone audio, so the second should add exactly as many
        // volume events as the first.
        int chunks = host.results(volume).size();
        listen("hello world");

        assertTrue(chunks > 10);
        assertEquals(2 * chunks, host.results(volume).size());
        assertEquals(2, host.results(begin).size());
        assertEquals(2, host.results(end).size());
        // Each session gives one result, so index 1 is the second session's, which must be marked
        // last.
        assertTrue(new JSONObject(host.results(result).get(1).getMessage()).getBoolean("isLast"));
    }

    @Test
    public void anSdkErrorReachesTheErrorListenerAndTheCaller() throws Exception {
        // All silence, so no speech begins. The longer idle leaves room for the no-speech timeout
        // to fire.
        CordovaHost.microphone(CordovaHost.speech(0, 0));
        String listener = host.exec(ISE, "onErrorCallback", "[]");
        String callbackId = host.exec(ISE, "startListening", "[\"hello world\"]");
        host.idle(6000);

        assertEquals(ERROR, host.result(callbackId).getStatus());
        assertNotEquals(0, json(callbackId).getInt("errorCode"));
        // The error listener must get the same JSON that the caller got.
        assertEquals(json(callbackId).toString(), host.result(listener).getMessage());
    }

    @Test
    public void missingTextOrArgumentsAreRefused() throws Exception {
        assertEquals("No text for speech evaluate", host.result(host.exec(ISE, "startListening", "[]")).getStrMessage());
        // "?!" contains no word, so the session must fail with a non-zero errorCode.
        assertNotEquals(0, json(listen("?!")).getInt("errorCode"));
        assertEquals("Parameter filePath cannot be null", host.result(host.exec(ISE, "writeAudio", "[]")).getStrMessage());
        assertEquals("Parameter Key cannot be null", host.result(host.exec(ISE, "setParameter", "[]")).getStrMessage());
    }

    @Test
    public void onDestroyReleasesTheEvaluatorOnce() {
        String volume = host.exec(ISE, "onVolumeChangeCallback", "[]");
        String callbackId = host.exec(ISE, "startListening", "[\"hello world\"]");
        // The second onDestroy must not throw. Because no idle ran before destroy, not a single
        // volume event may have been delivered.
        host.destroy();
        host.destroy();
        host.idle(4000);

        assertEquals(0, host.results(volume).size());
        assertEquals(0, host.results(callbackId).size());
    }
}
