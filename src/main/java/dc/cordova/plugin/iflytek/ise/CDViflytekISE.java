/*
 * Connects a Cordova web page to the iFlytek speech evaluator: JavaScript calls execute with an
 * action name, which starts, stops, cancels or destroys an evaluation session, feeds it audio from
 * a file, or reads and writes evaluator parameters. initialize must run first: it reads the app id
 * from manifest meta-data, creates the evaluator, applies defaults through resetEvaluator and
 * requests permissions. One shared EvaluatorListener receives the SDK events and forwards them to
 * whichever listener callbacks the page registered through the on...Callback actions, keeping
 * those callbacks open. The final result or an SDK error completes the callback stored by the last
 * startListening. The evaluator's audio path and prevAudioFilePath together make startListening
 * replace a path already returned with a final result.
 */
package dc.cordova.plugin.iflytek.ise;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.iflytek.speech.util.FucUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is iFlytek ISE Cordova Plugin
 */
public class CDViflytekISE extends CordovaPlugin {
    /**
     * Request codes passed to cordova.requestPermission, one per permission. Each value is
     * distinct, so a permission result could be matched to its request, though
     * onRequestPermissionResult only delegates to the superclass.
     */
    private static final int PLUGIN_PERMISSIONS_REQUEST_INTERNET = 300170000;
    private static final int PLUGIN_PERMISSIONS_REQUEST_RECORD_AUDIO = 300170001;
    private static final int PLUGIN_PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE = 300170002;
    private static final int PLUGIN_PERMISSIONS_REQUEST_ACCESS_WIFI_STATE = 300170003;
    private static final int PLUGIN_PERMISSIONS_REQUEST_CHANGE_NETWORK_STATE = 300170004;
    private static final int PLUGIN_PERMISSIONS_REQUEST_READ_PHONE_STATE = 300170005;
    private static final int PLUGIN_PERMISSIONS_REQUEST_READ_CONTACTS = 300170006;
    private static final int PLUGIN_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 300170007;
    private static final int PLUGIN_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 300170008;
    private static final int PLUGIN_PERMISSIONS_REQUEST_WRITE_SETTINGS = 300170009;
    private static final int PLUGIN_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 300170010;
    private static final int PLUGIN_PERMISSIONS_REQUEST_CAMERA = 300170011;

    /**
     * Set in initialize before any action runs, and used to reach the activity for the SDK, the
     * cache directory and audio file reads.
     */
    private CordovaInterface cordova;

    /**
     * Listener callbacks stored by the matching on...Callback actions. Each is sent results
     * through keep, so one registration receives every later event. A new registration replaces
     * the old one. While a field is null, the event is only logged.
     */
    private CallbackContext onVolumeChangeCallbackContext;
    private CallbackContext onBeginOfSpeechCallbackContext;
    private CallbackContext onEndOfSpeechCallbackContext;
    private CallbackContext onCancelCallbackContext;
    private CallbackContext onErrorCallbackContext;
    private CallbackContext onResultCallbackContext;
    /**
     * Callback of the last startListening that had text. It is completed exactly once, by the
     * final result, by "No speech detected" or by an SDK error. startListening errors it first if
     * it is still unfinished.
     */
    private CallbackContext evaluatorCallbackContext;

    /**
     * Store Previous Audio File Path
     * */
    private String prevAudioFilePath;

    /**
     * Store last evaluation result
     */
    private String resultText = "";

    /**
     * Gson
     * */
    private static Gson gson = new Gson();

    /**
     * Created in initialize and set to null in onDestroy; every action works on this single
     * instance.
     */
    private SpeechEvaluator speechEvaluator;
    /**
     * One listener instance is passed to every startEvaluating call, so all sessions report
     * through the same callback fields.
     */
    private EvaluatorListener evaluatorListener = new EvaluatorListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Only the volume level is forwarded to the page; the audio bytes in data are ignored.
            Log.d(this.getClass().getSimpleName(), "onVolumeChanged: " + volume);
            if (onVolumeChangeCallbackContext != null) {
                keep(onVolumeChangeCallbackContext, new PluginResult(PluginResult.Status.OK, volume));
            }
        }

        @Override
        public void onResult(EvaluatorResult evaluatorResult, boolean isLast) {
            // A single trailing comma is dropped from the result string, for example "abc,"
            // becomes "abc". If evaluatorResult is null, resultText keeps its previous value.
            StringBuilder stringBuilder = new StringBuilder();
            if (evaluatorResult != null) {
                stringBuilder.append(evaluatorResult.getResultString());
                if (stringBuilder.substring(stringBuilder.length() - 1).equals(",")) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                resultText = stringBuilder.toString();
            }
            Log.d(getClass().getSimpleName(), "onResult:" + "\n" + resultText + "\n" + "isLast: " + isLast);
            if (onResultCallbackContext != null) {
                // The page receives {"result": parsed XML, "isLast": flag}. The parsed object goes
                // through Gson and then JSONObject so Cordova can send it as JSON. keep lets both
                // partial and final results reach the same callback.
                Map<String, Object> data = new HashMap<>();

                data.put("result", new XmlResultParser().parse(resultText));
                data.put("isLast", isLast);

                try {
                    keep(onResultCallbackContext, new PluginResult(PluginResult.Status.OK, new JSONObject(gson.toJson(data))));
                } catch (JSONException exc) {
                    Log.e(getClass().getSimpleName(), exc.getMessage());
                }
            }

            // The path is read from the evaluator rather than computed. Saving it in
            // prevAudioFilePath makes the next startListening choose a fresh file, so a recording
            // already handed to the page is not overwritten.
            if (isLast) {
                String path = speechEvaluator.getParameter(SpeechConstant.ISE_AUDIO_PATH);
                prevAudioFilePath = path;

                // The evaluation callback succeeds only when there is both an audio path and
                // non-empty result text. It then receives {"result": ..., "path": ...}. Otherwise
                // it gets the "No speech detected" error.
                if (path != null && resultText != null && !resultText.isEmpty()) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("result", new XmlResultParser().parse(resultText));
                    data.put("path", path);

                    try {
                        evaluatorCallbackContext.success(new JSONObject(gson.toJson(data)));
                    } catch (JSONException exc) {
                        evaluatorCallbackContext.error("Invalid speech evaluate result");
                    }
                } else {
                    evaluatorCallbackContext.error("No speech detected");
                }
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            // Error payload built from the SpeechError code and description, for example
            // {"errorCode": 10114, "errorType": 10114, "errorDesc": "..."}.
            Map<String, Object> data = new HashMap<>();
            data.put("errorCode", speechError.getErrorCode());
            data.put("errorType", speechError.getErrorCode());
            data.put("errorDesc", speechError.getErrorDescription());

            Log.d(this.getClass().getSimpleName(), "onError: " + speechError.getErrorCode() + " - " + speechError.getErrorDescription());

            // An error code of 0 is neither forwarded nor used to complete the session. For other
            // codes, the error listener gets an OK result and stays open, while the evaluation
            // callback gets an error result and is completed.
            if (speechError != null && speechError.getErrorCode() != 0) {
                if (onErrorCallbackContext != null) {
                    keep(onErrorCallbackContext, new PluginResult(PluginResult.Status.OK, new JSONObject(data)));
                }

                evaluatorCallbackContext.error(new JSONObject(data));
            }
        }

        @Override
        public void onEndOfSpeech() {
            // Forwarded as an OK result with no payload, kept open for later sessions.
            Log.d(this.getClass().getSimpleName(), "onEndOfSpeech");
            if (onEndOfSpeechCallbackContext != null) {
                keep(onEndOfSpeechCallbackContext, new PluginResult(PluginResult.Status.OK));
            }
        }

        @Override
        public void onBeginOfSpeech() {
            // Same pattern as onEndOfSpeech: an empty OK result on a kept callback.
            Log.d(this.getClass().getSimpleName(), "onBeginOfSpeech");
            if (onBeginOfSpeechCallbackContext != null) {
                keep(onBeginOfSpeechCallbackContext, new PluginResult(PluginResult.Status.OK));
            }
        }

        // SDK events other than the ones above are received here and ignored.
        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * Sends a result to a registered listener and keeps its callback for the events that follow.
     */
    private static void keep(CallbackContext listener, PluginResult result) {
        // The keep flag must be set before sending. Otherwise Cordova would drop the JavaScript
        // callback after this first result, and later events would have nowhere to go.
        result.setKeepCallback(true);
        listener.sendPluginResult(result);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;

        // The application context is used only to look up this package's meta-data.
        Context context = cordova.getActivity().getApplicationContext();

        String APPID = null;
        try {
            // The app id comes from the manifest meta-data key cordova_plugin_iflytek_appid. If
            // the package lookup fails, APPID stays null and the utility receives "appid=null".
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            APPID = (String) appInfo.metaData.get("cordova_plugin_iflytek_appid");
        } catch (PackageManager.NameNotFoundException exc) {
            Log.e(this.getClass().getSimpleName(), exc.getMessage());
        }

        // 应用程序入口处调用
        SpeechUtility.createUtility(cordova.getActivity(), "appid=" + APPID);
        // The evaluator is created only after createUtility has received the app id. It is then
        // configured by resetEvaluator before any action can use it.
        speechEvaluator = SpeechEvaluator.createEvaluator(cordova.getActivity(), null);

        // Initialize the default parameters
        resetEvaluator();

        // Permissions are checked and requested one at a time, each with its own request code. The
        // defaults above are already set, whatever the user answers.
        if (!cordova.hasPermission(android.Manifest.permission.INTERNET)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_INTERNET, android.Manifest.permission.INTERNET);
        }
        if (!cordova.hasPermission(android.Manifest.permission.RECORD_AUDIO)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_RECORD_AUDIO, android.Manifest.permission.RECORD_AUDIO);
        }
        if (!cordova.hasPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!cordova.hasPermission(android.Manifest.permission.ACCESS_WIFI_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_ACCESS_WIFI_STATE, android.Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (!cordova.hasPermission(android.Manifest.permission.CHANGE_NETWORK_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_CHANGE_NETWORK_STATE, android.Manifest.permission.CHANGE_NETWORK_STATE);
        }
        if (!cordova.hasPermission(android.Manifest.permission.READ_PHONE_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_READ_PHONE_STATE, android.Manifest.permission.READ_PHONE_STATE);
        }
        if (!cordova.hasPermission(android.Manifest.permission.READ_CONTACTS)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_READ_CONTACTS, android.Manifest.permission.READ_CONTACTS);
        }
        if (!cordova.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!cordova.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!cordova.hasPermission(android.Manifest.permission.WRITE_SETTINGS)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_WRITE_SETTINGS, android.Manifest.permission.WRITE_SETTINGS);
        }
        if (!cordova.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!cordova.hasPermission(android.Manifest.permission.CAMERA)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_CAMERA, android.Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Delegates to the superclass only. No request code is handled here, so a denied
        // permission is not reported to the page.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Sets the defaults: English sentence reading, UTF-8 text, speech-start and speech-end
     * detection limits of 5000 and 1800, timeout -1, 16000 Hz sampling, complete XML results and
     * WAV audio. It is called only from initialize, so values changed later through setParameter
     * persist across sessions.
     */
    private void resetEvaluator() {
        speechEvaluator.setParameter(SpeechConstant.LANGUAGE, "en_us");
        speechEvaluator.setParameter(SpeechConstant.ISE_CATEGORY, "read_sentence");
        speechEvaluator.setParameter(SpeechConstant.TEXT_ENCODING, "utf-8");
        speechEvaluator.setParameter(SpeechConstant.VAD_BOS, "5000");
        speechEvaluator.setParameter(SpeechConstant.VAD_EOS, "1800");
        speechEvaluator.setParameter(SpeechConstant.KEY_SPEECH_TIMEOUT, "-1");

        speechEvaluator.setParameter(SpeechConstant.SAMPLE_RATE, "16000");
        speechEvaluator.setParameter(SpeechConstant.TEXT_ENCODING, "utf-8");
        // XML output matches XmlResultParser, which onResult uses on every result string.
        speechEvaluator.setParameter(SpeechConstant.RESULT_TYPE, "xml");
        speechEvaluator.setParameter(SpeechConstant.RESULT_LEVEL, "complete");
        // 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        speechEvaluator.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");

        // Builds the path by direct concatenation: the cache directory string, then "msc/", a
        // random UUID and ".wav". The same scheme is reused in startListening.
        String audioPath = FileUtils.getCacheDir(cordova.getActivity()) + "msc/" + UUID.randomUUID() + ".wav";
        speechEvaluator.setParameter(SpeechConstant.ISE_AUDIO_PATH, audioPath);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Cancelling first stops events from an earlier session mixing with the new one. Erroring
        // the unfinished callback tells a caller still waiting that its session ended.
        if ("startListening".equals(action)) {
            // Any running session is cancelled first, so its listener callbacks do not mix with
            // the new one, and a caller still waiting on it is told so.
            speechEvaluator.cancel();
            if (evaluatorCallbackContext != null && !evaluatorCallbackContext.isFinished()) {
                evaluatorCallbackContext.error("Speech evaluate canceled");
            }
            String audioPath = speechEvaluator.getParameter(SpeechConstant.ISE_AUDIO_PATH);

            // A new path is chosen when none is set or when the current one was already returned
            // with a final result. A path from a session cancelled before its last result is
            // reused.
            if (audioPath == null || audioPath.equals(prevAudioFilePath)) {
                // Change audio file path
                audioPath = FileUtils.getCacheDir(cordova.getActivity()) + "msc/" + UUID.randomUUID() + ".wav";
                speechEvaluator.setParameter(SpeechConstant.ISE_AUDIO_PATH, audioPath);
            }

            // With no text, the caller gets an error and no session starts. The cancel above has
            // still run, and the old evaluation callback is kept.
            if (args == null || (args.length() == 0) || args.isNull(0)) {
                callbackContext.error("No text for speech evaluate");
            } else {
                String text = args.getString(0);
                // execute returns without completing callbackContext. It is stored here and later
                // completed from the listener's onResult or onError.
                speechEvaluator.startEvaluating(text, null, evaluatorListener);

                evaluatorCallbackContext = callbackContext;
            }

            return true;
        } else if ("stopListening".equals(action)) {
            // stopEvaluating ends audio input, but the final result still arrives later through
            // onResult to the stored evaluation callback. This call's own callback succeeds at
            // once.
            speechEvaluator.stopEvaluating();
            callbackContext.success();
            return true;
        } else if ("cancel".equals(action)) {
            // The cancel listener is told before the evaluator is cancelled. The pending
            // startListening callback is left open here; the next startListening errors it if it
            // is still unfinished.
            if (this.onCancelCallbackContext != null) {
                keep(this.onCancelCallbackContext, new PluginResult(PluginResult.Status.OK));
            }

            speechEvaluator.cancel();

            callbackContext.success();
            return true;
        } else if ("destroy".equals(action)) {
            // Unlike onDestroy, the field is not cleared here.
            speechEvaluator.destroy();
            callbackContext.success();
            return true;
        } else if ("writeAudio".equals(action)) {
            // Expects args like [{"filePath": "..."}]. FucUtil reads the whole file into memory,
            // and a null array is reported as "Audio file cannot be read".
            if (args == null || args.length() == 0 || args.getJSONObject(0).getString("filePath") == null) {
                callbackContext.error("Parameter filePath cannot be null");
            } else {
                String audioFilePath = args.getJSONObject(0).getString("filePath");
                byte[] audioData = FucUtil.readAudioFile(cordova.getActivity().getApplicationContext(), audioFilePath);

                if (null != audioData) {
                    try {
                        // Pauses the calling thread for 100 ms before the audio is written.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.d(this.getClass().getSimpleName(), "InterruptedException :" + e);
                    }
                    // The whole byte array is written in a single call, starting at offset 0.
                    speechEvaluator.writeAudio(audioData, 0, audioData.length);
                    callbackContext.success();
                } else {
                    callbackContext.error("Audio file cannot be read");
                }
            }

            return true;
        } else if ("setParameter".equals(action)) {
            // Expects args like [{"key": "LANGUAGE", "parameter": "en_us"}]. The key names a
            // public static field of SpeechConstant, and the field's string value becomes the real
            // parameter name.
            if (args == null || args.length() == 0 || args.getJSONObject(0).getString("key") == null) {
                callbackContext.error("Parameter Key cannot be null");
            } else {
                String key = args.getJSONObject(0).getString("key");
                String value = args.getJSONObject(0).getString("parameter");

                if (value != null) {
                    try {
                        Field field = SpeechConstant.class.getField(key);
                        // For a static field, Field.get ignores its argument, so passing
                        // SpeechConstant.class behaves like passing null.
                        speechEvaluator.setParameter((String) field.get(SpeechConstant.class), value);
                        callbackContext.success();
                    } catch (NoSuchFieldException exc) {
                        // A key that names no field is still applied verbatim as a raw parameter
                        // name, yet the caller receives the "not acceptable" error.
                        speechEvaluator.setParameter(key, value);
                        callbackContext.error("Parameter Key not acceptable");
                    } catch (IllegalAccessException exc) {
                        speechEvaluator.setParameter(key, value);
                        callbackContext.error("Parameter Key not acceptable");
                    }
                } else {
                    callbackContext.error("Parameter Value cannot be null");
                }
            }

            return true;
        } else if ("getParameter".equals(action)) {
            // Unlike setParameter, the key arrives as a plain string at args[0], not inside an
            // object.
            String key = args.getString(0);

            if (key != null) {
                try {
                    // Keys are resolved through the SpeechConstant static fields, as in setParameter
                    Field field = SpeechConstant.class.getField(key);
                    // The value goes back as a string message; the SDK decides what is returned
                    // for a parameter that was never set.
                    callbackContext.success(speechEvaluator.getParameter((String) field.get(null)));
                } catch (NoSuchFieldException | IllegalAccessException exc) {
                    callbackContext.error("Parameter Key not acceptable");
                }
            } else {
                callbackContext.error("Parameter Key cannot be null");
            }

            return true;
        } else if ("onVolumeChangeCallback".equals(action)) {
            // Registration actions only store the callback and send nothing. The JavaScript side
            // stays pending until the listener fires with a kept result.
            onVolumeChangeCallbackContext = callbackContext;
            return true;
        } else if ("onBeginOfSpeechCallback".equals(action)) {
            onBeginOfSpeechCallbackContext = callbackContext;
            return true;
        } else if ("onEndOfSpeechCallback".equals(action)) {
            onEndOfSpeechCallbackContext = callbackContext;
            return true;
        } else if ("onCancelCallback".equals(action)) {
            this.onCancelCallbackContext = callbackContext;
            return true;
        } else if ("onErrorCallback".equals(action)) {
            onErrorCallbackContext = callbackContext;
            return true;
        } else if ("onResultCallback".equals(action)) {
            onResultCallbackContext = callbackContext;
            return true;
        } else {
            // Returning false makes Cordova report the action as invalid to the page.
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Setting the field to null after destroy means a second onDestroy call skips the destroy.
        if (speechEvaluator != null) {
            // 退出时释放连接
            speechEvaluator.destroy();

            speechEvaluator = null;
        }
    }
}
