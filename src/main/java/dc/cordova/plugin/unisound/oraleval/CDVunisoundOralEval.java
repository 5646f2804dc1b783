/*
 * Connects JavaScript calls from a Cordova web view to an oral evaluation SDK on Android. The
 * setter actions in execute store options in fields. The start action copies those fields into a
 * fresh StartConfig and opens one SDK session, and the outcome is reported to the context of that
 * start call. The on...Callback actions register long-lived listener contexts. The SDK reports
 * back through the ICallback methods here, which pass each event to its listener through keep and
 * settle the start call once. A uid must be set before start, and options only affect sessions
 * started after they change.
 */
package dc.cordova.plugin.unisound.oraleval;

import android.Manifest;
import android.util.Log;

import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.unisound.edu.oraleval.sdk.sep15.SDKError;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance both serves every action and, passed as the callback to OralEvalSDKFactory.start,
 * receives every SDK event, so the fields that execute writes are the ones the callbacks read.
 */
public class CDVunisoundOralEval extends CordovaPlugin implements IOralEvalSDK.ICallback {

    /**
     * Request codes, one per permission asked for in initialize; onRequestPermissionResult hands
     * every result to the superclass without reading the code.
     */
    private static final int PLUGIN_PERMISSIONS_REQUEST_INTERNET = 300170000;
    private static final int PLUGIN_PERMISSIONS_REQUEST_RECORD_AUDIO = 300170001;
    private static final int PLUGIN_PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE = 300170002;
    private static final int PLUGIN_PERMISSIONS_REQUEST_ACCESS_WIFI_STATE = 300170003;
    private static final int PLUGIN_PERMISSIONS_REQUEST_CHANGE_NETWORK_STATE = 300170004;
    private static final int PLUGIN_PERMISSIONS_REQUEST_READ_PHONE_STATE = 300170005;
    private static final int PLUGIN_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 300170007;
    private static final int PLUGIN_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 300170008;
    private static final int PLUGIN_PERMISSIONS_MOUNT_UNMOUNT_FILESYSTEMS = 300170009;
    private static final int PLUGIN_PERMISSIONS_CAPTURE_AUDIO_OUTPUT = 300170010;

    /**
     * Kept from initialize and used for the application context given to OralEvalSDKFactory.start
     * and to the offline cleanup in onDestroy.
     */
    private CordovaInterface cordova;
    /**
     * Context of the latest start call; it receives the single final outcome of the session from
     * onStop, onError or onCancel, and a later start replaces it.
     */
    private CallbackContext oralEvalCallbackContext;
    /**
     * Current session returned by OralEvalSDKFactory.start; it stays null until the first start
     * that has a uid, and while it is null stop, cancel and getLog answer with an error.
     */
    private IOralEvalSDK oralEvalSDK;
    private String resultText = "";

    /**
     * Required: start with a null uid answers with an error and creates no session.
     */
    private String uid;

    private String online_ip;

    /**
     * These option fields start from the defaults in resetOralEval, change through their set
     * actions, and are copied into a new StartConfig at each start, so a change never reaches a
     * session already running.
     */
    private boolean vadEnable;

    private int vadBeforeMs;

    private int vadAfterMs;

    private boolean useOfflineWhenFailedToConnectToServer;

    /**
     * Separate from the text passed to start; when non-null it is additionally handed to
     * setOralText on every later config.
     */
    private String oralText;

    private String serviceType;

    private float scoreAdjuest;

    private int connectTimeout;

    private boolean volumeReport;

    private InputStream audioStream;

    private boolean mp3Audio;

    private boolean bufferLog;

    private boolean asyncRecognize;

    private boolean retry;

    /**
     * Listener contexts registered by the on...Callback actions and reused for every later event
     * through keep; while one is null its events are only logged. onCancelCallbackContext is
     * instead set by the cancel action, and onStopCallbackContext by both onStopCallback and the
     * stop action, the later call replacing the earlier.
     */
    private CallbackContext onStartOralEvalCallbackContext;
    private CallbackContext onCancelCallbackContext;
    private CallbackContext onVolumeCallbackContext;
    private CallbackContext onStartCallbackContext;
    private CallbackContext onStopCallbackContext;
    private CallbackContext onErrorCallbackContext;
    private CallbackContext onAudioDataCallbackContext;
    private CallbackContext onOpusDataCallbackContext;
    private CallbackContext onAsyncResultCallbackContext;

    /**
     * Defaults are reset before permissions are checked. Each missing permission gets its own
     * request and code, and the calls do not wait for an answer, so actions can run while requests
     * are still pending.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        Log.d(getClass().getSimpleName(), "cordova-plugin-unisound-oraleval initialize");
        super.initialize(cordova, webView);
        this.cordova = cordova;
        this.resetOralEval();
        if (!cordova.hasPermission(Manifest.permission.INTERNET)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_INTERNET, Manifest.permission.INTERNET);
        }
        if (!cordova.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
        }
        if (!cordova.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!cordova.hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_ACCESS_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (!cordova.hasPermission(Manifest.permission.CHANGE_NETWORK_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_CHANGE_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE);
        }
        if (!cordova.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE);
        }
        if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!cordova.hasPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        }
        if (!cordova.hasPermission(Manifest.permission.CAPTURE_AUDIO_OUTPUT)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_CAPTURE_AUDIO_OUTPUT, Manifest.permission.CAPTURE_AUDIO_OUTPUT);
        }
    }

    /**
     * Results only go to the superclass; nothing here records a grant or denial, and no action
     * waits on one.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Dispatches on the action name. Every recognized action returns true even when it answers
     * with an error, so Cordova treats the call as handled; a JSONException from a wrongly typed
     * argument is thrown out of execute.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if ("start".equals(action)) {
            // The reference text must be a present, non-null first argument; this is checked
            // before uid, so with neither set the caller sees only the oralText error.
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                String oralText = args.getString(0);
                if (uid != null) {
                    Log.d(getClass().getSimpleName(), "current VadEnabled status: " + this.vadEnable);
                    OralEvalSDKFactory.StartConfig config = this.generateOralEvalSDKConfig(oralText);
                    // A running session is cancelled before being replaced; if the SDK reports
                    // that cancel before start returns, the error goes to the previous start call,
                    // because the new context is stored only afterwards.
                    if (oralEvalSDK != null) {
                        oralEvalSDK.cancel();
                    }
                    oralEvalSDK = OralEvalSDKFactory.start(this.cordova.getActivity().getApplicationContext(), config, this);
                    // The context is sent no keepCallback here, so it is meant for one final
                    // result from a later callback.
                    oralEvalCallbackContext = callbackContext;
                } else {
                    callbackContext.error("uid is required.");
                }
            } else {
                callbackContext.error("oralText is required.");
            }
            return true;
        } else if ("stop".equals(action)) {
            // The result comes later through onStop, which also answers this call because its
            // context replaces any registered onStop listener.
            if (oralEvalSDK != null) {
                oralEvalSDK.stop();
                onStopCallbackContext = callbackContext;
            } else {
                callbackContext.error("unisound oralEvalSDK not initialized. ");
            }
            return true;
        } else if ("cancel".equals(action)) {
            // The answer comes from onCancel, where this context gets success and the start call
            // gets an error.
            if (oralEvalSDK != null) {
                oralEvalSDK.cancel();
                onCancelCallbackContext = callbackContext;
            } else {
                callbackContext.error("unisound oralEvalSDK not initialized. ");
            }
            return true;
        } else if ("getLog".equals(action)) {
            if (oralEvalSDK != null) {
                // The SDK log is returned at once as the success payload; no callback is involved.
                callbackContext.success(oralEvalSDK.getLog());
            } else {
                callbackContext.error("unisound oralEvalSDK not initialized. ");
            }
            return true;
        } else if ("setUid".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // getString also accepts a non-string value and stores its text form, so a number
                // 42 is kept as the string 42.
                uid = args.getString(0);
                callbackContext.success();
            } else {
                callbackContext.error("uid cannot be null.");
            }
            return true;
        } else if ("setOnline_ip".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                online_ip = args.getString(0);
                callbackContext.success();
            } else {
                callbackContext.error("online_ip cannot be null.");
            }
            return true;
        } else if ("setVadEnable".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // getBoolean accepts a JSON boolean or the strings true and false and throws
                // JSONException otherwise; the value is read twice, once to log and once to store.
                Log.d(getClass().getSimpleName(), "will set vadEnable to " + args.getBoolean(0));
                vadEnable = args.getBoolean(0);
                callbackContext.success();
            } else {
                Log.d(getClass().getSimpleName(), "set vadEnable failed " + args);
                callbackContext.error("vadEnable cannot be null.");
            }
            return true;
        } else if ("setVadBeforeMs".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // getInt truncates a fractional number, so 1500.7 is stored as 1500.
                vadBeforeMs = args.getInt(0);
                callbackContext.success();
            } else {
                callbackContext.error("vadBeforeMs cannot be null.");
            }
            return true;
        } else if ("setVadAfterMs".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                vadAfterMs = args.getInt(0);
                callbackContext.success();
            } else {
                callbackContext.error("vadAfterMs cannot be null.");
            }
            return true;
        } else if ("set_useOfflineWhenFailedToConnectToServer".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                useOfflineWhenFailedToConnectToServer = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("useOfflineWhenFailedToConnectToServer cannot be null.");
            }
            return true;
        } else if ("setOralText".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                oralText = args.getString(0);
                callbackContext.success();
            } else {
                callbackContext.error("oralText cannot be null.");
            }
            return true;
        } else if ("setScoreAdjuest".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // The number is read as a double and narrowed to float, so 0.1 is kept as the
                // nearest float value.
                scoreAdjuest = (float) args.getDouble(0);
                callbackContext.success();
            } else {
                callbackContext.error("scoreAdjuest cannot be null.");
            }
            return true;
        } else if ("setServiceType".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                serviceType = args.getString(0);
                callbackContext.success();
            } else {
                callbackContext.error("serviceType cannot be null.");
            }
            return true;
        } else if ("setConnectTimeout".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                connectTimeout = args.getInt(0);
                callbackContext.success();
            } else {
                callbackContext.error("connectTimeout cannot be null.");
            }
            return true;
        } else if ("setVolumeReport".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                volumeReport = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("volumeReport cannot be null.");
            }
            return true;
        } else if ("setAudioStream".equals(action)) {
            // Answers with an error whatever the arguments are, but still returns true so Cordova
            // does not report an unknown action.
            callbackContext.error("not supported yet.");
            return true;
        } else if ("setMp3Audio".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                mp3Audio = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("mp3Audio cannot be null.");
            }
            return true;
        } else if ("setBufferLog".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                bufferLog = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("bufferLog cannot be null.");
            }
            return true;
        } else if ("setAsyncRecognize".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                asyncRecognize = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("asyncRecognize cannot be null.");
            }
            return true;
        } else if ("setRetry".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                retry = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("retry cannot be null.");
            }
            return true;
        } else if ("onVolumeCallback".equals(action)) {
            // Registration sends nothing now; it only stores the context for the matching callback
            // method, and a second registration replaces the first.
            onVolumeCallbackContext = callbackContext;
            return true;
        } else if ("onStartCallback".equals(action)) {
            onStartCallbackContext = callbackContext;
            return true;
        } else if ("onStopCallback".equals(action)) {
            onStopCallbackContext = callbackContext;
            return true;
        } else if ("onErrorCallback".equals(action)) {
            onErrorCallbackContext = callbackContext;
            return true;
        } else if ("onAudioDataCallback".equals(action)) {
            onAudioDataCallbackContext = callbackContext;
            return true;
        } else if ("onOpusDataCallback".equals(action)) {
            onOpusDataCallbackContext = callbackContext;
            return true;
        } else if ("onAsyncResultCallback".equals(action)) {
            onAsyncResultCallbackContext = callbackContext;
            return true;
        } else if ("onStartOralEvalCallback".equals(action)) {
            onStartOralEvalCallbackContext = callbackContext;
            return true;
        }
        // Unknown action names return false, which Cordova reports to JavaScript as an invalid
        // action.
        return false;
    }

    /**
     * The running session is cancelled first. Offline cleanup runs only when
     * useOfflineWhenFailedToConnectToServer is true at destroy time, the same flag
     * generateOralEvalSDKConfig passes to the SDK.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (oralEvalSDK != null) {
            oralEvalSDK.cancel();
        }
        if (useOfflineWhenFailedToConnectToServer) {
            OralEvalSDKFactory.cleanupOfflineSDK(cordova.getActivity().getApplicationContext());
        }
    }

    /**
     * Defaults: VAD on with 2000 before and 2000 after, service type E, score factor 1.0, timeout
     * 1000, volume reports, MP3 audio and log buffering on, and offline fallback, async
     * recognition and retry off. It is called only from initialize, before oralEvalSDK has been
     * assigned.
     */
    private void resetOralEval() {
        uid = null;
        online_ip = null;
        vadEnable = true;
        vadBeforeMs = 2000;
        vadAfterMs = 2000;
        useOfflineWhenFailedToConnectToServer = false;
        oralText = null;
        scoreAdjuest = 1.0f;
        serviceType = "E";
        connectTimeout = 1000;
        volumeReport = true;
        audioStream = null;
        mp3Audio = true;
        bufferLog = true;
        asyncRecognize = false;
        retry = false;

        if (oralEvalSDK != null) {
            oralEvalSDK.cancel();
        }
    }

    /**
     * Builds a new config for each start from the current fields. Nullable fields are set only
     * when non-null, so the config keeps its own values for them, while every primitive option is
     * always set, so the resetOralEval defaults apply when no setter ran.
     */
    private OralEvalSDKFactory.StartConfig generateOralEvalSDKConfig(String oralText) {
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig(oralText);

        if (uid != null) {
            config.setUid(uid);
        }

        if (online_ip != null) {
            config.setOnline_ip(online_ip);
        }

        config.setVadEnable(vadEnable);

        config.setVadBeforeMs(vadBeforeMs);

        config.setVadAfterMs(vadAfterMs);

        config.set_useOfflineWhenFailedToConnectToServer(useOfflineWhenFailedToConnectToServer);

        // The start argument already went to the constructor; this passes the separately stored
        // text as well, after it.
        if (this.oralText != null) {
            config.setOralText(this.oralText);
        }

        config.setServiceType(serviceType);

        config.setScoreAdjuest(scoreAdjuest);

        config.setConnectTimeout(connectTimeout);

        config.setVolumeReport(volumeReport);

        if (audioStream != null) {
            config.setAudioStream(audioStream);
        }

        config.setMp3Audio(mp3Audio);

        config.setBufferLog(bufferLog);

        config.setAsyncRecognize(asyncRecognize);

        config.setReTry(retry);

        config.setAppKey("YOUR_APP_KEY");

        return config;
    }

    /**
     * Sends a result to a registered listener and keeps its callback for the events that follow.
     */
    private static void keep(CallbackContext listener, PluginResult result) {
        // keepCallback must be set before sending, because Cordova decides whether the context is
        // finished when the result is sent.
        result.setKeepCallback(true);
        listener.sendPluginResult(result);
    }

    /**
     * The recorder session id is only logged; the listener gets an OK result with no payload.
     */
    @Override
    public void onStart(IOralEvalSDK ioralEvalSDK, int audioRecorderSessionId) {
        Log.d(getClass().getSimpleName(), "onStart: audioRecorderSessionId: " + audioRecorderSessionId);
        if (onStartCallbackContext != null) {
            // Cordova keeps a callback alive only when a result sets keepCallback, so every
            // listener result keeps it and one registration hears each later event too.
            keep(onStartCallbackContext, new PluginResult(PluginResult.Status.OK));
        }
    }

    /**
     * Both the error listener and the start call are told. With a non-null sdkError the payload is
     * the inner object holding category, errno, httpResponseCode and httpErrorMessage; the wrapper
     * obj only marks that building succeeded, and offlineSDKError is not read. If sdkError is null
     * or the JSON cannot be built, the listener gets an ERROR result and the start call an error,
     * both with the text Empty response.
     */
    @Override
    public void onError(IOralEvalSDK ioralEvalSDK, SDKError sdkError, IOralEvalSDK.OfflineSDKError offlineSDKError) {

        JSONObject obj = null;
        JSONObject error = null;

        if (sdkError != null) {
            try {
                error = new JSONObject();
                error.put("category", sdkError.category);
                error.put("errno", sdkError.errno);
                error.put("httpResponseCode", sdkError.httpResponseCode);
                error.put("httpErrorMessage", sdkError.httpErrorMessage);
                Log.d(getClass().getSimpleName(), "onError: error:" + sdkError);
                obj = new JSONObject();
                obj.put("error", error);
            } catch (JSONException e) {
                Log.d(getClass().getSimpleName(), "onError JSON parse exception", e);
            }
        }

        if (onErrorCallbackContext != null) {
            if (obj != null) {
                keep(onErrorCallbackContext, new PluginResult(PluginResult.Status.OK, error));
            } else {
                keep(onErrorCallbackContext, new PluginResult(PluginResult.Status.ERROR, "Empty response."));
            }
        }
        if (oralEvalCallbackContext != null) {
            if (obj != null) {
                oralEvalCallbackContext.error(error);
            } else {
                oralEvalCallbackContext.error("Empty response.");
            }
        }
    }

    /**
     * The stop listener is answered first with an empty OK, then the start call is settled by end
     * reason.
     */
    @Override
    public void onStop(IOralEvalSDK ioralEvalSDK, String resultText, boolean isOffline, String oralUrl, IOralEvalSDK.EndReason endReason) {
        Log.d(getClass().getSimpleName(), "onStop: result: " + resultText);
        Log.d(getClass().getSimpleName(), "onStop: isOffline: " + isOffline);
        Log.d(getClass().getSimpleName(), "onStop: url: " + oralUrl);
        Log.d(getClass().getSimpleName(), "onStop: stopType: " + endReason);

        if (onStopCallbackContext != null) {
            keep(onStopCallbackContext, new PluginResult(PluginResult.Status.OK));
        }

        if (oralEvalCallbackContext != null) {
            // By precedence this is a non-null endReason with either VAD on, or VAD off and a
            // reason among UserAction, VoiceEnd and InputStreamEnd. So with VAD on any non-null
            // reason succeeds. With VAD off, NoVoice falls to the next branch and any other reason
            // to no content, and a null reason always ends in no content.
            if (endReason != null && (!vadEnable && (endReason.equals(IOralEvalSDK.EndReason.UserAction) || endReason.equals(IOralEvalSDK.EndReason.VoiceEnd) || endReason.equals(IOralEvalSDK.EndReason.InputStreamEnd)) || (vadEnable))) {
                try {
                    Log.d(getClass().getSimpleName(), "will call oralEvalCallbackContext with success.");
                    JSONObject oralEvalResult = new JSONObject();
                    // The SDK's result is put in as a string, so JavaScript receives it unparsed
                    // in the result field, next to isOffline and url.
                    oralEvalResult.put("result", resultText);
                    oralEvalResult.put("isOffline", isOffline);
                    oralEvalResult.put("url", oralUrl);
                    oralEvalCallbackContext.success(oralEvalResult);
                } catch (JSONException e) {
                    Log.d(getClass().getSimpleName(), "onStop JSON parse exception", e);
                    oralEvalCallbackContext.error("oral eval result json parse error.");
                }
            } else if (endReason != null && !vadEnable && endReason.equals(IOralEvalSDK.EndReason.NoVoice)) {
                Log.d(getClass().getSimpleName(), "oral eval cannot detect.");
                oralEvalCallbackContext.error("oral eval cannot detect.");
            } else {
                Log.d(getClass().getSimpleName(), "no content.");
                oralEvalCallbackContext.error("no content.");
            }
        } else {
            Log.d(getClass().getSimpleName(), "oralEvalCallbackContext is null.");
        }
    }

    @Override
    public void onVolume(IOralEvalSDK ioralEvalSDK, int volume) {
        Log.d(getClass().getSimpleName(), "onVolume: " + volume);
        if (onVolumeCallbackContext != null) {
            // The volume is sent as a bare integer, and every reading arrives.
            keep(onVolumeCallbackContext, new PluginResult(PluginResult.Status.OK, volume));
        }
    }

    /**
     * Each chunk is sent as the buffer, offset and length under the keys opusData, offset and len,
     * the same shape onOpusData uses; the map is built even when no listener is registered.
     */
    @Override
    public void onAudioData(IOralEvalSDK ioralEvalSDK, byte[] data, int offset, int len) {
        Log.d(getClass().getSimpleName(), "onAudioData: called.");
        HashMap<String, Object> result = new HashMap<>();
        result.put("opusData", data);
        result.put("offset", offset);
        result.put("len", len);
        if (onAudioDataCallbackContext != null) {
            keep(onAudioDataCallbackContext, new PluginResult(PluginResult.Status.OK, new JSONObject(result)));
        }
    }

    /**
     * Same payload as onAudioData; the valid bytes are the len bytes of the buffer that start at
     * offset.
     */
    @Override
    public void onOpusData(IOralEvalSDK ioralEvalSDK, byte[] data, int offset, int len) {
        Log.d(getClass().getSimpleName(), "onOpusData: called.");
        HashMap<String, Object> result = new HashMap<>();
        result.put("opusData", data);
        result.put("offset", offset);
        result.put("len", len);
        if (onOpusDataCallbackContext != null) {
            keep(onOpusDataCallbackContext, new PluginResult(PluginResult.Status.OK, new JSONObject(result)));
        }
    }

    /**
     * The SDK's result string is forwarded unchanged with status OK.
     */
    @Override
    public void onAsyncResult(IOralEvalSDK ioralEvalSDK, String result) {
        Log.d(getClass().getSimpleName(), "onAsyncResult: " + result);
        if (onAsyncResultCallbackContext != null) {
            keep(onAsyncResultCallbackContext, new PluginResult(PluginResult.Status.OK, result));
        }
    }

    /**
     * The cancel call's context gets one success that is not kept, and the start call gets the
     * error oraleval canceled; the contexts answered are whichever are stored when this runs.
     */
    @Override
    public void onCancel() {
        Log.d(getClass().getSimpleName(), "onCancel called.");
        if (onCancelCallbackContext != null) {
            onCancelCallbackContext.success();
        }
        if (oralEvalCallbackContext != null) {
            oralEvalCallbackContext.error("oraleval canceled.");
        }
    }

    /**
     * Carries no payload, since the SDK passes nothing here; the listener only learns that the
     * event happened.
     */
    @Override
    public void onStartOralEval() {
        Log.d(getClass().getSimpleName(), "onStartOralEval called.");
        if (onStartOralEvalCallbackContext != null) {
            keep(onStartOralEvalCallbackContext, new PluginResult(PluginResult.Status.OK));
        }
    }
}
