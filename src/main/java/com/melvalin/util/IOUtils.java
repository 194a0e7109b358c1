package com.melvalin.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes the given stream, if any, ignoring errors.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // already closed or unusable
            }
        }
    }
}
