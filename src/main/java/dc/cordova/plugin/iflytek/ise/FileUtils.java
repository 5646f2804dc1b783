package dc.cordova.plugin.iflytek.ise;

import android.content.Context;

import java.io.File;

/**
 * File locations used by the ISE plugin.
 */
public class FileUtils {
    /**
     * The absolute path of the app's cache folder, ending with a separator.
     */
    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator;
    }
}
