/*
 * STAND-IN for the speech SDK's file helper, which no registry serves.
 */
package com.iflytek.speech.util;

import android.content.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FucUtil {
    /** The bytes of the file at path, or null when it cannot be read. */
    public static byte[] readAudioFile(Context context, String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException exc) {
            return null;
        }
    }
}
