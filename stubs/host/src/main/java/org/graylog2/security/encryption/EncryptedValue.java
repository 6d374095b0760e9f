// Stand-in for the host's secret value: stored encrypted with its salt; an update may instead say to keep or delete the stored one.
package org.graylog2.security.encryption;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Jackson binds the four properties directly here, so any JSON output holds the encrypted value
 * and salt. The host's type uses its own serializer, which gives API clients only whether the
 * value is set.
 */
public final class EncryptedValue {
    private final String value;
    private final String salt;
    private final boolean keepValue;
    private final boolean deleteValue;

    @JsonCreator
    public EncryptedValue(@JsonProperty("encrypted_value") String value,
                          @JsonProperty("salt") String salt,
                          @JsonProperty("keep_value") boolean keepValue,
                          @JsonProperty("delete_value") boolean deleteValue) {
        this.value = value == null ? "" : value;
        this.salt = salt == null ? "" : salt;
        this.keepValue = keepValue;
        this.deleteValue = deleteValue;
    }

    public static EncryptedValue createUnset() {
        return new EncryptedValue("", "", false, false);
    }

    public static EncryptedValue createWithKeepValue() {
        return new EncryptedValue("", "", true, false);
    }

    public static EncryptedValue createWithDeleteValue() {
        return new EncryptedValue("", "", false, true);
    }

    @JsonProperty("encrypted_value")
    public String value() {
        return value;
    }

    @JsonProperty("salt")
    public String salt() {
        return salt;
    }

    @JsonProperty("keep_value")
    public boolean isKeepValue() {
        return keepValue;
    }

    @JsonProperty("delete_value")
    public boolean isDeleteValue() {
        return deleteValue;
    }

    public boolean isSet() {
        return !value.isEmpty() && !salt.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EncryptedValue other && value.equals(other.value) && salt.equals(other.salt)
                && keepValue == other.keepValue && deleteValue == other.deleteValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, salt, keepValue, deleteValue);
    }
}
