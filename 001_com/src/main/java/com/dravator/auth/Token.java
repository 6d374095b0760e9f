package com.dravator.auth;

/**
 * A credential the driver hands to the server at sign-in.
 */
public interface Token {
    /**
     * Names the kind of token, so the server knows how to read it.
     */
    String getTokenHint();

    String getToken() throws AuthException;
}
