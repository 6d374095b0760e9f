/*
 * Round-trips ValidatorOptions through the validator extension on protobuf FieldOptions. Parsed
 * with a registry that knows the extension, min, max and regex read back unchanged. Parsed without
 * that registry, the extension is not recognised and its field number survives only among the
 * unknown fields.
 */
package xg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import shaded.dravator.com.google.protobuf.DescriptorProtos.FieldOptions;
import shaded.dravator.com.google.protobuf.ExtensionRegistry;

class ValidatorTest {

    @Test
    void optionsTravelThroughTheValidatorExtension() throws Exception {
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        // Without this registration the parse below would also leave the extension as an unknown
        // field.
        Validator.registerAllExtensions(registry);
        Validator.ValidatorOptions options = Validator.ValidatorOptions.newBuilder()
                .setMin("1").setMax("10").setRegex("[a-z]+").build();
        byte[] bytes = FieldOptions.newBuilder().setExtension(Validator.validator, options).build().toByteArray();

        FieldOptions parsed = FieldOptions.parseFrom(bytes, registry);
        Validator.ValidatorOptions read = parsed.getExtension(Validator.validator);
        assertEquals("1", read.getMin());
        assertEquals("10", read.getMax());
        assertEquals("[a-z]+", read.getRegex());

        // Parsing with no registry keeps the bytes but cannot map them to the extension.
        FieldOptions plain = FieldOptions.parseFrom(bytes);
        assertFalse(plain.hasExtension(Validator.validator));
        assertTrue(plain.getUnknownFields().hasField(Validator.validator.getNumber()));
    }
}
