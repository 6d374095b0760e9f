// Stand-in for the host's service that encrypts secrets with a key derived from the password_secret setting (AES-GCM, random salt).
package org.graylog2.security.encryption;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.graylog2.Configuration;

@Singleton
public class EncryptedValueService {
    private static final HexFormat HEX = HexFormat.of();
    private final SecureRandom random = new SecureRandom();
    private final SecretKeySpec key;

    @Inject
    public EncryptedValueService(Configuration configuration) {
        final String secret = configuration.getPasswordSecret();
        if (secret == null || secret.length() < 16) {
            throw new IllegalStateException("The password_secret setting must hold at least 16 characters");
        }
        try {
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public EncryptedValue encrypt(String plainValue) {
        final byte[] salt = new byte[12];
        random.nextBytes(salt);
        final byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, salt, plainValue.getBytes(StandardCharsets.UTF_8));
        return new EncryptedValue(HEX.formatHex(encrypted), HEX.formatHex(salt), false, false);
    }

    /** The plain value, or null for an unset value. */
    @Nullable
    public String decrypt(EncryptedValue encryptedValue) {
        if (!encryptedValue.isSet()) {
            return null;
        }
        final byte[] plain = cipher(Cipher.DECRYPT_MODE, HEX.parseHex(encryptedValue.salt()), HEX.parseHex(encryptedValue.value()));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private byte[] cipher(int mode, byte[] salt, byte[] input) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, salt));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Couldn't " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " value", e);
        }
    }
}
