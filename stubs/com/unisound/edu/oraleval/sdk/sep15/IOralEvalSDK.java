/*
 * STAND-IN for the oral evaluation SDK's session interface, which no registry serves.
 */
package com.unisound.edu.oraleval.sdk.sep15;

public interface IOralEvalSDK {
    enum EndReason { UserAction, VoiceEnd, InputStreamEnd, NoVoice }

    /** The type alone: the stand-in has no offline engine, so it never reports one. */
    final class OfflineSDKError {
        private OfflineSDKError() {
        }
    }

    interface ICallback {
        void onStart(IOralEvalSDK sdk, int audioRecorderSessionId);

        void onError(IOralEvalSDK sdk, SDKError error, OfflineSDKError offlineError);

        void onStop(IOralEvalSDK sdk, String result, boolean isOffline, String url, EndReason endReason);

        void onVolume(IOralEvalSDK sdk, int volume);

        void onAudioData(IOralEvalSDK sdk, byte[] data, int offset, int length);

        void onOpusData(IOralEvalSDK sdk, byte[] data, int offset, int length);

        void onAsyncResult(IOralEvalSDK sdk, String result);

        void onCancel();

        void onStartOralEval();
    }

    /** Ends the recording; onStop follows on the next looper step. */
    void stop();

    /** Ends the session with onCancel and no onStop; nothing once the session has ended. */
    void cancel();

    String getLog();
}
