package com.melvalin.util;

/**
 * An error of the app, with a message that can be shown to the user.
 */
public class MelvaLinException extends Exception {

    public MelvaLinException(String message, Throwable cause) {
        super(message, cause);
    }
}
