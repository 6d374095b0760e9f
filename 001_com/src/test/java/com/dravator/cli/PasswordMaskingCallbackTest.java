/*
 * Checks that the password value in a connection line is replaced by stars, while the rest of the
 * line is kept. Here the display mask has six stars for the six-letter value and the history mask
 * has five. A line with no password is returned unchanged.
 */
package com.dravator.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PasswordMaskingCallbackTest {

    private final PasswordMaskingCallback callback = new PasswordMaskingCallback();

    @Test
    void passwordIsMaskedForDisplayAndHistory() {
        String line = "connect to db host=a; PASSWORD=secret; user=u";
        assertEquals("connect to db host=a; PASSWORD=******; user=u", callback.display(line));
        assertEquals("connect to db host=a; PASSWORD=*****; user=u", callback.history(line));
    }

    @Test
    void lineWithoutPasswordIsLeftAsItIs() {
        String line = "connect to db host=a; user=u";
        assertEquals(line, callback.display(line));
        assertEquals(line, callback.history(line));
    }
}
