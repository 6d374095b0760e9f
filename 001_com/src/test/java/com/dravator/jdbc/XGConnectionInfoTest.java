/*
 * Builds primary connection info with a mixed-case HandShake property and checks the hint,
 * database, tokenless-SSO flag and equality. Of the cases tried, only the PKCE handshake with an
 * empty user sets the flag. Changing the hint and timeout keeps equals and hashCode, while a
 * different port breaks equality.
 */
package com.dravator.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravator.util.CaselessProperties;

import org.junit.jupiter.api.Test;

class XGConnectionInfoTest {
    private static XGConnectionInfo info(final String user, final String handshake) {
        final CaselessProperties props = new CaselessProperties();
        // The mixed-case name is found because CaselessProperties folds the key to lower case.
        props.setProperty("HandShake", handshake);
        return XGConnectionInfo.primaryConnection(user, "pw", "127.0.0.1", 5000, "url", "db", "1",
                XGConnection.Tls.OFF, props).build();
    }

    @Test
    void primaryInfoHintsAndEquality() {
        final XGConnectionInfo info = info("u", "gcm");
        assertEquals(XGConnectionInfo.Hint.PRIMARY, info.hint());
        assertEquals("db", info.getDatabase());
        assertFalse(info.getHint_usesTokenlessSSO());
        assertTrue(info("", "oauthPKCE").getHint_usesTokenlessSSO());
        assertFalse(info("u", "oauthDeviceGrant").getHint_usesTokenlessSSO());
        assertFalse(info("", "no-such-handshake").getHint_usesTokenlessSSO());

        final XGConnectionInfo forStatement = new XGConnectionInfo.Builder(info)
                .setHint(XGConnectionInfo.Hint.STATEMENT).setHint_timeoutMillis(5).build();
        assertEquals(info, forStatement);
        assertEquals(info.hashCode(), forStatement.hashCode());
        assertNotEquals(info, new XGConnectionInfo.Builder(info).setPortNum(5001).build());
        final XGConnectionInfo sso = info("", "oauthPKCE");
        // Tokenless-SSO info copied through the Builder is unequal to its source, unlike the
        // statement copy above.
        assertNotEquals(sso, new XGConnectionInfo.Builder(sso).build());
    }
}
