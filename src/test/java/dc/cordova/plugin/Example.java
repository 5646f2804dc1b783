package dc.cordova.plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host: runs a session of each plugin from text to result through the Cordova host and
 * prints each result that reaches a callback (callback id, status, message).
 * Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        CordovaHost host = new CordovaHost();
        host.out = System.out;
        // Less than half a second of a voice-like tone, then silence, on every microphone opened.
        CordovaHost.microphone(CordovaHost.speech(450, 4000));

        host.exec(CordovaHost.ISE, "onBeginOfSpeechCallback", "[]");
        host.exec(CordovaHost.ISE, "onEndOfSpeechCallback", "[]");
        host.exec(CordovaHost.ISE, "startListening", "[\"hello world\"]");
        host.idle(5000);

        host.exec(CordovaHost.ORAL_EVAL, "setUid", "[\"example-user\"]");
        host.exec(CordovaHost.ORAL_EVAL, "onStartCallback", "[]");
        host.exec(CordovaHost.ORAL_EVAL, "start", "[\"good morning\"]");
        host.idle(5000);

        host.destroy();
    }
}
