package dc.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioRecord;
import android.os.Looper;

import dc.cordova.plugin.iflytek.ise.CDViflytekISE;
import dc.cordova.plugin.unisound.oraleval.CDVunisoundOralEval;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The Cordova host's part, as an app plays it under Robolectric: the real cordova-android web view
 * and plugin manager, with both plugins mapped as config.xml would map them. Each result that
 * reaches a callback is kept per callback id, as the JS side would receive it.
 */
public class CordovaHost {
    public static final String ISE = "iflytekISE";
    public static final String ORAL_EVAL = "unisoundOralEval";
    public static final int OK = PluginResult.Status.OK.ordinal();
    public static final int ERROR = PluginResult.Status.ERROR.ordinal();

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final CordovaWebViewImpl webView;
    public final Map<String, List<PluginResult>> results = new LinkedHashMap<>();
    /** Where each result is printed as it arrives, or null. */
    public PrintStream out;
    private int nextCallbackId;

    public CordovaHost() {
        CordovaPreferences preferences = new CordovaPreferences();
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.computeIfAbsent(callbackId, id -> new ArrayList<>()).add(result);
                if (out != null) {
                    out.println(callbackId + " " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
                }
            }
        };
        webView.init(new CordovaInterfaceImpl(activity), Arrays.asList(
                new PluginEntry(ISE, CDViflytekISE.class.getName(), false),
                new PluginEntry(ORAL_EVAL, CDVunisoundOralEval.class.getName(), false)), preferences);
    }

    /** Calls an action as the JS bridge does, with a JSON array of arguments; returns the callback id. */
    public String exec(String service, String action, String argsJson) {
        String callbackId = service + ++nextCallbackId;
        webView.getPluginManager().exec(service, action, callbackId, argsJson);
        return callbackId;
    }

    public List<PluginResult> results(String callbackId) {
        return results.getOrDefault(callbackId, new ArrayList<>());
    }

    /** The one result of a call, which must have exactly one. */
    public PluginResult result(String callbackId) {
        List<PluginResult> list = results(callbackId);
        if (list.size() != 1) {
            throw new AssertionError(callbackId + " got " + list.size() + " results");
        }
        return list.get(0);
    }

    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The app closes. */
    public void destroy() {
        webView.getPluginManager().onDestroy();
    }

    /** 16 kHz, 16-bit mono PCM: a 220 Hz tone for voicedMs, then silence for silentMs. */
    public static byte[] speech(int voicedMs, int silentMs) {
        ByteBuffer pcm = ByteBuffer.allocate(32 * (voicedMs + silentMs)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16 * voicedMs; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 220 * i / 16000)));
        }
        return pcm.array();
    }

    /** Every microphone opened from now on hears the PCM, then silence. */
    public static void microphone(byte[] pcm) {
        Map<AudioRecord, Integer> positions = new IdentityHashMap<>();
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean isBlocking) {
                int position = positions.getOrDefault(audioRecord, 0);
                int size = Math.max(0, Math.min(length, pcm.length - position));
                Arrays.fill(buffer, offset, offset + length, (byte) 0);
                System.arraycopy(pcm, position, buffer, offset, size);
                positions.put(audioRecord, position + size);
                return length;
            }
        });
    }
}
