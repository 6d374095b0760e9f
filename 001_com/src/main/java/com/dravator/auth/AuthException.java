/*
 * A checked exception for failed sign-ins, carrying a message and the underlying cause.
 */
package com.dravator.auth;

/**
 * Sign-in failed.
 */
public class AuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
