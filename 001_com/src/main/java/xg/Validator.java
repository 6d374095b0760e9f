/*
 * Declares three protobuf option messages and their extensions: ValidatorOptions (eleven optional
 * strings) on FieldOptions as 68101, OneofValidatorOptions (one string) on OneofOptions as 68102,
 * and EnumValidatorOptions (one string) on EnumOptions as 68103. The closing static block parses
 * the embedded file descriptor, takes each message descriptor by index, builds its accessor table
 * and binds the extensions, so every descriptor lookup depends on it. Each message tracks presence
 * in a bit mask, keeps strings as String or ByteString, and caches its size and hash. Each message
 * is built by its Builder, which PARSER also fills from the wire. registerAllExtensions lets a
 * registry decode these options as typed messages.
 */
package xg;

/**
 * Holder for the three message types, their OrBuilder interfaces, the extension objects and the
 * shared descriptor state; every member is static, so the class is never instantiated.
 */
public final class Validator {
  /**
   * Private so no instance can be created; callers use only the static members.
   */
  private Validator() {}

  /**
   * Adds the three extension objects to the registry. Options parsed with a registry that lacks
   * them keep these fields as unknown fields instead of typed ValidatorOptions,
   * OneofValidatorOptions or EnumValidatorOptions values. Calling any static method of this class
   * first runs its static initializer, so the extensions are already bound to their descriptors
   * when they are added here.
   */
  public static void registerAllExtensions(
      shaded.dravator.com.google.protobuf.ExtensionRegistryLite registry) {
    // Field-level options extension: makes FieldOptions carry a ValidatorOptions message under
    // extension number 68101.
    registry.add(xg.Validator.validator);
    // Oneof-level options extension, number 68102, value type OneofValidatorOptions.
    registry.add(xg.Validator.oneofValidator);
    // Enum-level options extension, number 68103, value type EnumValidatorOptions.
    registry.add(xg.Validator.enumValidator);
  }

  /**
   * Overload for the full ExtensionRegistry; it shares the single list of adds in the Lite
   * overload, so a new extension needs to be added in one place only.
   */
  public static void registerAllExtensions(
      shaded.dravator.com.google.protobuf.ExtensionRegistry registry) {
    // The cast is what selects the Lite overload; without it, overload resolution would pick this
    // same method and it would call itself until the stack overflowed.
    registerAllExtensions(
        (shaded.dravator.com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Protobuf type {@code ValidatorOptions}
   */
  public  static final class ValidatorOptions extends
      shaded.dravator.com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:ValidatorOptions)
      ValidatorOptionsOrBuilder {
  /**
   * Fixed serial version so serialized instances stay compatible while the class layout is
   * unchanged.
   */
  private static final long serialVersionUID = 0L;
    // Use ValidatorOptions.newBuilder() to construct.
    private ValidatorOptions(shaded.dravator.com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      // Used only by Builder.buildPartial; field values and presence bits are copied afterwards by
      // buildPartial0, not here, so the fields first hold the empty-string defaults from their
      // declarations.
      super(builder);
    }
    /**
     * No-argument constructor used for DEFAULT_INSTANCE and by newInstance. It sets every string
     * to "" but leaves bitField0_ at 0, so each getter returns "" while each has method reports
     * false.
     */
    private ValidatorOptions() {
      min_ = "";
      max_ = "";
      equal_ = "";
      notEqual_ = "";
      uuid_ = "";
      regex_ = "";
      countMin_ = "";
      countMax_ = "";
      countEqual_ = "";
      countNotEqual_ = "";
      hasKey_ = "";
    }

    /**
     * Hook the protobuf runtime calls to get a fresh empty instance; the UnusedPrivateParameter
     * argument only distinguishes this overload and is ignored.
     */
    @java.lang.Override
  @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      return new ValidatorOptions();
    }

    /**
     * Returns the descriptor assigned in the outer static block; touching Validator from here
     * triggers that block, so the value is set before first use.
     */
    public static final shaded.dravator.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return xg.Validator.internal_static_ValidatorOptions_descriptor;
    }

    /**
     * Used by the reflective API (getField, setField, hasField). ensureFieldAccessorsInitialized
     * binds the property names listed in the static block to this class and its Builder on first
     * use and then returns the same table.
     */
    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return xg.Validator.internal_static_ValidatorOptions_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              xg.Validator.ValidatorOptions.class, xg.Validator.ValidatorOptions.Builder.class);
    }

    /**
     * Presence mask: bit 0 (0x1) is min, and each following field takes the next bit up to has_key
     * at bit 10 (0x400). Example: a message with only min and regex set holds 0x1 | 0x20 = 0x21.
     * It is assigned only from the builder in buildPartial0.
     */
    private int bitField0_;
    /**
     * Field number 1; with wire type 2 for length-delimited strings, its tag is 1 << 3 | 2 = 10,
     * the case value used in Builder.mergeFrom.
     */
    public static final int MIN_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString for the same value; getters swap one form for the
     * other. volatile makes a swapped reference written by one thread visible to others reading
     * the same message.
     */
    private volatile java.lang.Object min_ = "";
    /**
     * <code>optional string min = 1;</code>
     * @return Whether the min field is set.
     */
    @java.lang.Override
    public boolean hasMin() {
      // Presence comes only from the bit, not from the value: a min explicitly set to "" still
      // returns true, while an unset min also reads as "" but returns false.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string min = 1;</code>
     * @return The min.
     */
    @java.lang.Override
    public java.lang.String getMin() {
      // Reads the field once into a local so both the type test and the cast use the same
      // reference even if another thread swaps the stored form meanwhile.
      java.lang.Object ref = min_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        // A ByteString is present after parsing, since mergeFrom stores raw bytes without decoding
        // them.
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        // Only valid UTF-8 is cached as a String; invalid bytes stay stored, so writeTo re-emits
        // the parsed bytes unchanged and every call decodes them again, with malformed sequences
        // replaced by U+FFFD.
        if (bs.isValidUtf8()) {
          min_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string min = 1;</code>
     * @return The bytes for min.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getMinBytes() {
      // Opposite direction from getMin: a String is encoded once and the ByteString replaces it,
      // so a later getMin decodes again. Alternating calls keep flipping the stored form without
      // changing the value.
      java.lang.Object ref = min_;
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        min_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Field number 2, so its tag is 2 << 3 | 2 = 18.
     */
    public static final int MAX_FIELD_NUMBER = 2;
    /**
     * Same dual String/ByteString storage as min_, tracked by presence bit 0x2.
     */
    private volatile java.lang.Object max_ = "";
    /**
     * <code>optional string max = 2;</code>
     * @return Whether the max field is set.
     */
    @java.lang.Override
    public boolean hasMax() {
      // Bit 1 (0x2) of bitField0_; true after setMax or a parsed tag 18, even for an empty value.
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional string max = 2;</code>
     * @return The max.
     */
    @java.lang.Override
    public java.lang.String getMax() {
      // Same lazy decode as getMin: a parsed ByteString becomes a cached String only when it is
      // valid UTF-8.
      java.lang.Object ref = max_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          max_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string max = 2;</code>
     * @return The bytes for max.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getMaxBytes() {
      // Encodes a stored String as UTF-8 once and keeps the ByteString for later writes and byte
      // reads.
      java.lang.Object ref = max_;
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        max_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Field number 3, so its tag is 3 << 3 | 2 = 26.
     */
    public static final int EQUAL_FIELD_NUMBER = 3;
    private volatile java.lang.Object equal_ = "";
    /**
     * <code>optional string equal = 3;</code>
     * @return Whether the equal field is set.
     */
    @java.lang.Override
    public boolean hasEqual() {
      // Bit 2 (0x4) of bitField0_; it is the only record that equal was set, because the value
      // itself defaults to "".
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional string equal = 3;</code>
     * @return The equal.
     */
    @java.lang.Override
    public java.lang.String getEqual() {
      // Returns the decoded string; bytes that fail UTF-8 validation are decoded anew on each call
      // instead of being cached.
      java.lang.Object ref = equal_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          equal_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string equal = 3;</code>
     * @return The bytes for equal.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getEqualBytes() {
      java.lang.Object ref = equal_;
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        equal_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Field number 4 within ValidatorOptions, tag 4 << 3 | 2 = 34; EnumValidatorOptions has a
     * field with the same name at number 1, so the two are not interchangeable on the wire.
     */
    public static final int NOT_EQUAL_FIELD_NUMBER = 4;
    private volatile java.lang.Object notEqual_ = "";
    /**
     * <code>optional string not_equal = 4;</code>
     * @return Whether the notEqual field is set.
     */
    @java.lang.Override
    public boolean hasNotEqual() {
      // Bit 3 (0x8) of bitField0_.
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional string not_equal = 4;</code>
     * @return The notEqual.
     */
    @java.lang.Override
    public java.lang.String getNotEqual() {
      // Same local-copy and conditional caching steps as the other string getters, applied to
      // notEqual_.
      java.lang.Object ref = notEqual_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          notEqual_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string not_equal = 4;</code>
     * @return The bytes for notEqual.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getNotEqualBytes() {
      java.lang.Object ref = notEqual_;
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        notEqual_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Field number 5, tag 5 << 3 | 2 = 42.
     */
    public static final int UUID_FIELD_NUMBER = 5;
    private volatile java.lang.Object uuid_ = "";
    /**
     * <code>optional string uuid = 5;</code>
     * @return Whether the uuid field is set.
     */
    @java.lang.Override
    public boolean hasUuid() {
      // Bit 4 (0x10) of bitField0_.
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional string uuid = 5;</code>
     * @return The uuid.
     */
    @java.lang.Override
    public java.lang.String getUuid() {
      // Returns the stored text for uuid; no format check happens in this class, and any string,
      // including "", is accepted and returned.
      java.lang.Object ref = uuid_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          uuid_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string uuid = 5;</code>
     * @return The bytes for uuid.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getUuidBytes() {
      java.lang.Object ref = uuid_;
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        uuid_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Field number 6, tag 6 << 3 | 2 = 50.
     */
    public static final int REGEX_FIELD_NUMBER = 6;
    private volatile java.lang.Object regex_ = "";
    /**
     * <code>optional string regex = 6;</code>
     * @return Whether the regex field is set.
     */
    @java.lang.Override
    public boolean hasRegex() {
      // Bit 5 (0x20) of bitField0_.
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>optional string regex = 6;</code>
     * @return The regex.
     */
    @java.lang.Override
    public java.lang.String getRegex() {
      // Returns the regex text as stored; nothing in this class compiles or checks it, so an
      // invalid pattern passes through unchanged.
      java.lang.Object ref = regex_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          regex_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string regex = 6;</code>
     * @return The bytes for regex.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getRegexBytes() {
      java.lang.Object ref = regex_;
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        regex_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Field number 7, tag 7 << 3 | 2 = 58.
     */
    public static final int COUNT_MIN_FIELD_NUMBER = 7;
    private volatile java.lang.Object countMin_ = "";
    /**
     * <code>optional string count_min = 7;</code>
     * @return Whether the countMin field is set.
     */
    @java.lang.Override
    public boolean hasCountMin() {
      // Bit 6 (0x40) of bitField0_.
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>optional string count_min = 7;</code>
     * @return The countMin.
     */
    @java.lang.Override
    public java.lang.String getCountMin() {
      // The value is kept as a string; nothing here parses it as a number, so text such as "abc"
      // is stored and returned unchanged.
      java.lang.Object ref = countMin_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          countMin_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string count_min = 7;</code>
     * @return The bytes for countMin.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getCountMinBytes() {
      java.lang.Object ref = countMin_;
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        countMin_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Field number 8, tag 8 << 3 | 2 = 66.
     */
    public static final int COUNT_MAX_FIELD_NUMBER = 8;
    private volatile java.lang.Object countMax_ = "";
    /**
     * <code>optional string count_max = 8;</code>
     * @return Whether the countMax field is set.
     */
    @java.lang.Override
    public boolean hasCountMax() {
      // Bit 7 (0x80) of bitField0_.
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <code>optional string count_max = 8;</code>
     * @return The countMax.
     */
    @java.lang.Override
    public java.lang.String getCountMax() {
      java.lang.Object ref = countMax_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          countMax_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string count_max = 8;</code>
     * @return The bytes for countMax.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getCountMaxBytes() {
      java.lang.Object ref = countMax_;
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        countMax_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Field number 9, tag 9 << 3 | 2 = 74.
     */
    public static final int COUNT_EQUAL_FIELD_NUMBER = 9;
    private volatile java.lang.Object countEqual_ = "";
    /**
     * <code>optional string count_equal = 9;</code>
     * @return Whether the countEqual field is set.
     */
    @java.lang.Override
    public boolean hasCountEqual() {
      // Bit 8 (0x100) of bitField0_, the first bit above the lowest byte of the mask.
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <code>optional string count_equal = 9;</code>
     * @return The countEqual.
     */
    @java.lang.Override
    public java.lang.String getCountEqual() {
      java.lang.Object ref = countEqual_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          countEqual_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string count_equal = 9;</code>
     * @return The bytes for countEqual.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getCountEqualBytes() {
      java.lang.Object ref = countEqual_;
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        countEqual_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Field number 10, tag 10 << 3 | 2 = 82.
     */
    public static final int COUNT_NOT_EQUAL_FIELD_NUMBER = 10;
    private volatile java.lang.Object countNotEqual_ = "";
    /**
     * <code>optional string count_not_equal = 10;</code>
     * @return Whether the countNotEqual field is set.
     */
    @java.lang.Override
    public boolean hasCountNotEqual() {
      // Bit 9 (0x200) of bitField0_.
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     * <code>optional string count_not_equal = 10;</code>
     * @return The countNotEqual.
     */
    @java.lang.Override
    public java.lang.String getCountNotEqual() {
      java.lang.Object ref = countNotEqual_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          countNotEqual_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string count_not_equal = 10;</code>
     * @return The bytes for countNotEqual.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getCountNotEqualBytes() {
      java.lang.Object ref = countNotEqual_;
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        countNotEqual_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Field number 11, tag 11 << 3 | 2 = 90, still below 128, so the tag fits in a single varint
     * byte like the other ten.
     */
    public static final int HAS_KEY_FIELD_NUMBER = 11;
    private volatile java.lang.Object hasKey_ = "";
    /**
     * <code>optional string has_key = 11;</code>
     * @return Whether the hasKey field is set.
     */
    @java.lang.Override
    public boolean hasHasKey() {
      // Bit 10 (0x400) of bitField0_, the highest bit this message uses; bits 11 to 31 stay zero.
      return ((bitField0_ & 0x00000400) != 0);
    }
    /**
     * <code>optional string has_key = 11;</code>
     * @return The hasKey.
     */
    @java.lang.Override
    public java.lang.String getHasKey() {
      // Returns the has_key string; the getter name hasHasKey is the presence check, and this
      // method is the value.
      java.lang.Object ref = hasKey_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          hasKey_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string has_key = 11;</code>
     * @return The bytes for hasKey.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getHasKeyBytes() {
      java.lang.Object ref = hasKey_;
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        hasKey_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Cache for isInitialized: -1 means not yet computed and 1 means initialized. It starts at -1
     * and the shown code assigns only 1.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * No field check runs before 1 is cached, so this returns true for every instance, and
     * Builder.build does not throw on its account.
     */
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes only fields whose bit is set, in ascending field-number order, then the retained
     * unknown fields. writeString takes either stored form. Example: with only max = "a", the
     * output is tag 18, length 1, then the byte for "a".
     */
    @java.lang.Override
    public void writeTo(shaded.dravator.com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 1, min_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 2, max_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 3, equal_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 4, notEqual_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 5, uuid_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 6, regex_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 7, countMin_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 8, countMax_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 9, countEqual_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 10, countNotEqual_);
      }
      if (((bitField0_ & 0x00000400) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 11, hasKey_);
      }
      // Unknown fields kept from parsing, such as fields with numbers this message does not
      // declare, are written back so that a parse-then-write round trip keeps them.
      getUnknownFields().writeTo(output);
    }

    /**
     * Size is computed once and cached in memoizedSize, whose unset value is -1. The cache stays
     * valid because, after build, stored values change only between equal String and ByteString
     * forms.
     */
    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        // computeStringSize counts tag, length prefix and payload. Example: min = "ab" takes 1 tag
        // byte + 1 length byte + 2 bytes = 4.
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(1, min_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(2, max_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(3, equal_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(4, notEqual_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(5, uuid_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(6, regex_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(7, countMin_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(8, countMax_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(9, countEqual_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(10, countNotEqual_);
      }
      if (((bitField0_ & 0x00000400) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(11, hasKey_);
      }
      // Unknown fields add their own encoded size, matching what writeTo appends after the known
      // fields.
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Two messages are equal when each field has the same presence and, where present, the same
     * decoded text, and their unknown fields match. A String stored on one side and equal bytes on
     * the other compare equal, since both go through getters.
     */
    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      // An object of another type is compared by the base class's general rule rather than field
      // by field.
      if (!(obj instanceof xg.Validator.ValidatorOptions)) {
        return super.equals(obj);
      }
      xg.Validator.ValidatorOptions other = (xg.Validator.ValidatorOptions) obj;

      // Presence is compared before the value, so an unset min never equals a min explicitly set
      // to "", even though both getters return "".
      if (hasMin() != other.hasMin()) return false;
      if (hasMin()) {
        if (!getMin()
            .equals(other.getMin())) return false;
      }
      if (hasMax() != other.hasMax()) return false;
      if (hasMax()) {
        if (!getMax()
            .equals(other.getMax())) return false;
      }
      if (hasEqual() != other.hasEqual()) return false;
      if (hasEqual()) {
        if (!getEqual()
            .equals(other.getEqual())) return false;
      }
      if (hasNotEqual() != other.hasNotEqual()) return false;
      if (hasNotEqual()) {
        if (!getNotEqual()
            .equals(other.getNotEqual())) return false;
      }
      if (hasUuid() != other.hasUuid()) return false;
      if (hasUuid()) {
        if (!getUuid()
            .equals(other.getUuid())) return false;
      }
      if (hasRegex() != other.hasRegex()) return false;
      if (hasRegex()) {
        if (!getRegex()
            .equals(other.getRegex())) return false;
      }
      if (hasCountMin() != other.hasCountMin()) return false;
      if (hasCountMin()) {
        if (!getCountMin()
            .equals(other.getCountMin())) return false;
      }
      if (hasCountMax() != other.hasCountMax()) return false;
      if (hasCountMax()) {
        if (!getCountMax()
            .equals(other.getCountMax())) return false;
      }
      if (hasCountEqual() != other.hasCountEqual()) return false;
      if (hasCountEqual()) {
        if (!getCountEqual()
            .equals(other.getCountEqual())) return false;
      }
      if (hasCountNotEqual() != other.hasCountNotEqual()) return false;
      if (hasCountNotEqual()) {
        if (!getCountNotEqual()
            .equals(other.getCountNotEqual())) return false;
      }
      if (hasHasKey() != other.hasHasKey()) return false;
      if (hasHasKey()) {
        if (!getHasKey()
            .equals(other.getHasKey())) return false;
      }
      // Unknown fields count as part of equality; two messages that differ only in an unrecognised
      // field are not equal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    /**
     * Uses memoizedHashCode, where 0 means not computed; a hash that happens to be 0 is recomputed
     * on each call. Fields absent from the message are skipped, which keeps the hash consistent
     * with equals. Arithmetic wraps on int overflow.
     */
    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // Mixing in the descriptor's hash separates messages of different types that happen to hold
      // the same field values.
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasMin()) {
        // Each present field mixes in its number and then its value. Example with only min = "x":
        // 41 → 779 + D → 37·that + 1 → 53·that + 120 ("x".hashCode()) → 29·that + U, where D and U
        // are the descriptor and unknown-field hashes.
        hash = (37 * hash) + MIN_FIELD_NUMBER;
        hash = (53 * hash) + getMin().hashCode();
      }
      if (hasMax()) {
        hash = (37 * hash) + MAX_FIELD_NUMBER;
        hash = (53 * hash) + getMax().hashCode();
      }
      if (hasEqual()) {
        hash = (37 * hash) + EQUAL_FIELD_NUMBER;
        hash = (53 * hash) + getEqual().hashCode();
      }
      if (hasNotEqual()) {
        hash = (37 * hash) + NOT_EQUAL_FIELD_NUMBER;
        hash = (53 * hash) + getNotEqual().hashCode();
      }
      if (hasUuid()) {
        hash = (37 * hash) + UUID_FIELD_NUMBER;
        hash = (53 * hash) + getUuid().hashCode();
      }
      if (hasRegex()) {
        hash = (37 * hash) + REGEX_FIELD_NUMBER;
        hash = (53 * hash) + getRegex().hashCode();
      }
      if (hasCountMin()) {
        hash = (37 * hash) + COUNT_MIN_FIELD_NUMBER;
        hash = (53 * hash) + getCountMin().hashCode();
      }
      if (hasCountMax()) {
        hash = (37 * hash) + COUNT_MAX_FIELD_NUMBER;
        hash = (53 * hash) + getCountMax().hashCode();
      }
      if (hasCountEqual()) {
        hash = (37 * hash) + COUNT_EQUAL_FIELD_NUMBER;
        hash = (53 * hash) + getCountEqual().hashCode();
      }
      if (hasCountNotEqual()) {
        hash = (37 * hash) + COUNT_NOT_EQUAL_FIELD_NUMBER;
        hash = (53 * hash) + getCountNotEqual().hashCode();
      }
      if (hasHasKey()) {
        hash = (37 * hash) + HAS_KEY_FIELD_NUMBER;
        hash = (53 * hash) + getHasKey().hashCode();
      }
      // Unknown fields enter the hash last, matching their inclusion in equals.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * The byte-oriented parseFrom overloads go straight to PARSER and report malformed input as
     * InvalidProtocolBufferException. The registry variants pass the registry through to
     * mergeFrom.
     */
    public static xg.Validator.ValidatorOptions parseFrom(
        java.nio.ByteBuffer data)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static xg.Validator.ValidatorOptions parseFrom(
        java.nio.ByteBuffer data,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static xg.Validator.ValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.ByteString data)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static xg.Validator.ValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.ByteString data,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static xg.Validator.ValidatorOptions parseFrom(byte[] data)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static xg.Validator.ValidatorOptions parseFrom(
        byte[] data,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The stream overloads go through parseWithIOException, so an I/O failure from the stream
     * surfaces as IOException rather than being wrapped in a protocol exception.
     */
    public static xg.Validator.ValidatorOptions parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static xg.Validator.ValidatorOptions parseFrom(
        java.io.InputStream input,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can
     * follow each other on one stream. It returns null if the stream is already at its end.
     */
    public static xg.Validator.ValidatorOptions parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static xg.Validator.ValidatorOptions parseDelimitedFrom(
        java.io.InputStream input,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Parses from a CodedInputStream the caller already holds; reading continues until the
     * stream's end or its current limit.
     */
    public static xg.Validator.ValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static xg.Validator.ValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.CodedInputStream input,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Each of these builder factories starts from an empty Builder; newBuilderForType lets generic
     * code obtain one without naming this class.
     */
    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Starts empty and copies the prototype's set fields and unknown fields; the prototype itself
     * is not changed.
     */
    public static Builder newBuilder(xg.Validator.ValidatorOptions prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * For the default instance a plain empty Builder is enough, since that instance has no set
     * fields; any other instance is merged into the new Builder field by field.
     */
    @java.lang.Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Builder attached to a parent builder; its onChanged calls notify that parent, which is how
     * nested builders propagate edits.
     */
    @java.lang.Override
    protected Builder newBuilderForType(
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code ValidatorOptions}
     */
    public static final class Builder extends
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:ValidatorOptions)
        xg.Validator.ValidatorOptionsOrBuilder {
      /**
       * Same descriptor the message exposes, available on the builder type without an instance.
       */
      public static final shaded.dravator.com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return xg.Validator.internal_static_ValidatorOptions_descriptor;
      }

      /**
       * The same accessor table as the message's, bound to both classes on the first call from
       * either.
       */
      @java.lang.Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return xg.Validator.internal_static_ValidatorOptions_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                xg.Validator.ValidatorOptions.class, xg.Validator.ValidatorOptions.Builder.class);
      }

      // Construct using xg.Validator.ValidatorOptions.newBuilder()
      private Builder() {
      }

      /**
       * Constructor for nested use: the parent passed in is told about changes made through this
       * builder.
       */
      private Builder(
          shaded.dravator.com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
        super(parent);
      }
      /**
       * Returns the builder to its empty state: super.clear drops unknown fields, the mask goes to
       * 0 so every has method reports false, and each string goes back to "".
       */
      @java.lang.Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        min_ = "";
        max_ = "";
        equal_ = "";
        notEqual_ = "";
        uuid_ = "";
        regex_ = "";
        countMin_ = "";
        countMax_ = "";
        countEqual_ = "";
        countNotEqual_ = "";
        hasKey_ = "";
        return this;
      }

      @java.lang.Override
      public shaded.dravator.com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return xg.Validator.internal_static_ValidatorOptions_descriptor;
      }

      @java.lang.Override
      public xg.Validator.ValidatorOptions getDefaultInstanceForType() {
        return xg.Validator.ValidatorOptions.getDefaultInstance();
      }

      /**
       * Delegates to buildPartial and then checks isInitialized; for this message that check
       * returns true, so the result of buildPartial is returned as is.
       */
      @java.lang.Override
      public xg.Validator.ValidatorOptions build() {
        xg.Validator.ValidatorOptions result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Creates the message and copies field values only when at least one bit is set, otherwise
       * the result keeps the "" defaults. onBuilt then informs the base builder and any parent
       * that a message was produced.
       */
      @java.lang.Override
      public xg.Validator.ValidatorOptions buildPartial() {
        xg.Validator.ValidatorOptions result = new xg.Validator.ValidatorOptions(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Copies each field whose bit is set, stored form included, and collects those bits.
       * Example: builder bits 0x5 copy min and equal and give the result the mask 0x5; the other
       * nine fields keep "".
       */
      private void buildPartial0(xg.Validator.ValidatorOptions result) {
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.min_ = min_;
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.max_ = max_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.equal_ = equal_;
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.notEqual_ = notEqual_;
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.uuid_ = uuid_;
          to_bitField0_ |= 0x00000010;
        }
        if (((from_bitField0_ & 0x00000020) != 0)) {
          result.regex_ = regex_;
          to_bitField0_ |= 0x00000020;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          result.countMin_ = countMin_;
          to_bitField0_ |= 0x00000040;
        }
        if (((from_bitField0_ & 0x00000080) != 0)) {
          result.countMax_ = countMax_;
          to_bitField0_ |= 0x00000080;
        }
        if (((from_bitField0_ & 0x00000100) != 0)) {
          result.countEqual_ = countEqual_;
          to_bitField0_ |= 0x00000100;
        }
        if (((from_bitField0_ & 0x00000200) != 0)) {
          result.countNotEqual_ = countNotEqual_;
          to_bitField0_ |= 0x00000200;
        }
        if (((from_bitField0_ & 0x00000400) != 0)) {
          result.hasKey_ = hasKey_;
          to_bitField0_ |= 0x00000400;
        }
        // The result's mask starts at 0, so OR-ing gives the same outcome as assigning the
        // collected bits.
        result.bitField0_ |= to_bitField0_;
      }

      /**
       * Takes the typed, field-by-field path when the message is a ValidatorOptions; any other
       * message is merged by the base class through reflection over its descriptor.
       */
      @java.lang.Override
      public Builder mergeFrom(shaded.dravator.com.google.protobuf.Message other) {
        if (other instanceof xg.Validator.ValidatorOptions) {
          return mergeFrom((xg.Validator.ValidatorOptions)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Each field set in other overwrites the builder's value and sets its bit; fields unset in
       * other leave the builder as it was. Example: builder min = "1" merged with other max = "9"
       * ends with both set. The default instance is skipped outright because it contributes
       * nothing.
       */
      public Builder mergeFrom(xg.Validator.ValidatorOptions other) {
        if (other == xg.Validator.ValidatorOptions.getDefaultInstance()) return this;
        if (other.hasMin()) {
          // Copies the stored object directly, String or ByteString, so no decoding or encoding
          // happens during a merge.
          min_ = other.min_;
          bitField0_ |= 0x00000001;
          onChanged();
        }
        if (other.hasMax()) {
          max_ = other.max_;
          bitField0_ |= 0x00000002;
          onChanged();
        }
        if (other.hasEqual()) {
          equal_ = other.equal_;
          bitField0_ |= 0x00000004;
          onChanged();
        }
        if (other.hasNotEqual()) {
          notEqual_ = other.notEqual_;
          bitField0_ |= 0x00000008;
          onChanged();
        }
        if (other.hasUuid()) {
          uuid_ = other.uuid_;
          bitField0_ |= 0x00000010;
          onChanged();
        }
        if (other.hasRegex()) {
          regex_ = other.regex_;
          bitField0_ |= 0x00000020;
          onChanged();
        }
        if (other.hasCountMin()) {
          countMin_ = other.countMin_;
          bitField0_ |= 0x00000040;
          onChanged();
        }
        if (other.hasCountMax()) {
          countMax_ = other.countMax_;
          bitField0_ |= 0x00000080;
          onChanged();
        }
        if (other.hasCountEqual()) {
          countEqual_ = other.countEqual_;
          bitField0_ |= 0x00000100;
          onChanged();
        }
        if (other.hasCountNotEqual()) {
          countNotEqual_ = other.countNotEqual_;
          bitField0_ |= 0x00000200;
          onChanged();
        }
        if (other.hasHasKey()) {
          hasKey_ = other.hasKey_;
          bitField0_ |= 0x00000400;
          onChanged();
        }
        // Unknown fields from other are merged into those already held rather than replacing them.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      /**
       * Every field of this message is optional, so a builder in any state counts as initialized.
       */
      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Reads tags until end of input. Each known tag is field number × 8 + 2 (10, 18, … 90); a
       * repeated field number overwrites the earlier value. Any other tag, including a known field
       * number sent with a different wire type, is stored as an unknown field.
       */
      @java.lang.Override
      public Builder mergeFrom(
          shaded.dravator.com.google.protobuf.CodedInputStream input,
          shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before any bytes are read, so a failed call leaves the
        // builder unchanged.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              // readTag returns 0 at the end of the input, which ends the loop normally.
              case 0:
                done = true;
                break;
              case 10: {
                // Stores the raw bytes without checking UTF-8; invalid text is only noticed when
                // getMin decodes it, and writeTo re-emits it unchanged.
                min_ = input.readBytes();
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              case 18: {
                max_ = input.readBytes();
                bitField0_ |= 0x00000002;
                break;
              } // case 18
              case 26: {
                equal_ = input.readBytes();
                bitField0_ |= 0x00000004;
                break;
              } // case 26
              case 34: {
                notEqual_ = input.readBytes();
                bitField0_ |= 0x00000008;
                break;
              } // case 34
              case 42: {
                uuid_ = input.readBytes();
                bitField0_ |= 0x00000010;
                break;
              } // case 42
              case 50: {
                regex_ = input.readBytes();
                bitField0_ |= 0x00000020;
                break;
              } // case 50
              case 58: {
                countMin_ = input.readBytes();
                bitField0_ |= 0x00000040;
                break;
              } // case 58
              case 66: {
                countMax_ = input.readBytes();
                bitField0_ |= 0x00000080;
                break;
              } // case 66
              case 74: {
                countEqual_ = input.readBytes();
                bitField0_ |= 0x00000100;
                break;
              } // case 74
              case 82: {
                countNotEqual_ = input.readBytes();
                bitField0_ |= 0x00000200;
                break;
              } // case 82
              case 90: {
                hasKey_ = input.readBytes();
                bitField0_ |= 0x00000400;
                break;
              } // case 90
              default: {
                // parseUnknownField stores the field in the builder's unknown fields. It returns
                // false for an end-group tag, which closes this message when it is nested as a
                // group.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (shaded.dravator.com.google.protobuf.InvalidProtocolBufferException e) {
          // unwrapIOException rethrows the underlying IOException when the protocol exception
          // wraps one, so callers see the stream's own error.
          throw e.unwrapIOException();
        } finally {
          // Runs whether parsing succeeded or not, so a parent builder learns about fields merged
          // before a failure.
          onChanged();
        } // finally
        return this;
      }
      /**
       * The builder's own presence mask, using the same bit layout as the message's; buildPartial0
       * transfers it.
       */
      private int bitField0_;

      /**
       * Same dual storage as the message field, but not volatile.
       */
      private java.lang.Object min_ = "";
      /**
       * <code>optional string min = 1;</code>
       * @return Whether the min field is set.
       */
      public boolean hasMin() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>optional string min = 1;</code>
       * @return The min.
       */
      public java.lang.String getMin() {
        // Same decode-and-cache steps as the message getter, with the branches in the reverse
        // order.
        java.lang.Object ref = min_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            min_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string min = 1;</code>
       * @return The bytes for min.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getMinBytes() {
        java.lang.Object ref = min_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          min_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string min = 1;</code>
       * @param value The min to set.
       * @return This builder for chaining.
       */
      public Builder setMin(
          java.lang.String value) {
        // Null is rejected before anything changes. The String is stored as given and encoded only
        // when bytes are needed.
        if (value == null) { throw new NullPointerException(); }
        min_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>optional string min = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearMin() {
        // Resets the value to the default instance's "" and clears bit 0x1, so hasMin returns
        // false again.
        min_ = getDefaultInstance().getMin();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
        return this;
      }
      /**
       * <code>optional string min = 1;</code>
       * @param value The bytes for min to set.
       * @return This builder for chaining.
       */
      public Builder setMinBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        // Stores the bytes without UTF-8 validation; invalid bytes are written out as given and
        // decoded with replacement characters by getMin.
        if (value == null) { throw new NullPointerException(); }
        min_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }

      /**
       * Builder storage for max; presence bit 0x2.
       */
      private java.lang.Object max_ = "";
      /**
       * <code>optional string max = 2;</code>
       * @return Whether the max field is set.
       */
      public boolean hasMax() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>optional string max = 2;</code>
       * @return The max.
       */
      public java.lang.String getMax() {
        java.lang.Object ref = max_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            max_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string max = 2;</code>
       * @return The bytes for max.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getMaxBytes() {
        java.lang.Object ref = max_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          max_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string max = 2;</code>
       * @param value The max to set.
       * @return This builder for chaining.
       */
      public Builder setMax(
          java.lang.String value) {
        // Rejects null, stores the text and sets bit 0x2 before notifying listeners.
        if (value == null) { throw new NullPointerException(); }
        max_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>optional string max = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearMax() {
        // Restores "" and clears bit 0x2; the next build then omits max from the output.
        max_ = getDefaultInstance().getMax();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
        return this;
      }
      /**
       * <code>optional string max = 2;</code>
       * @param value The bytes for max to set.
       * @return This builder for chaining.
       */
      public Builder setMaxBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        // Sets max from raw bytes without checking that they are valid UTF-8.
        if (value == null) { throw new NullPointerException(); }
        max_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }

      /**
       * Builder storage for equal; presence bit 0x4.
       */
      private java.lang.Object equal_ = "";
      /**
       * <code>optional string equal = 3;</code>
       * @return Whether the equal field is set.
       */
      public boolean hasEqual() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional string equal = 3;</code>
       * @return The equal.
       */
      public java.lang.String getEqual() {
        java.lang.Object ref = equal_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            equal_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string equal = 3;</code>
       * @return The bytes for equal.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getEqualBytes() {
        java.lang.Object ref = equal_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          equal_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string equal = 3;</code>
       * @param value The equal to set.
       * @return This builder for chaining.
       */
      public Builder setEqual(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        // Stores the text and sets bit 0x4; setting "" still counts as set and is written as an
        // empty field 3.
        equal_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>optional string equal = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearEqual() {
        // Clears bit 0x4 and restores "".
        equal_ = getDefaultInstance().getEqual();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
        return this;
      }
      /**
       * <code>optional string equal = 3;</code>
       * @param value The bytes for equal to set.
       * @return This builder for chaining.
       */
      public Builder setEqualBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        equal_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }

      /**
       * Builder storage for not_equal; presence bit 0x8.
       */
      private java.lang.Object notEqual_ = "";
      /**
       * <code>optional string not_equal = 4;</code>
       * @return Whether the notEqual field is set.
       */
      public boolean hasNotEqual() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>optional string not_equal = 4;</code>
       * @return The notEqual.
       */
      public java.lang.String getNotEqual() {
        java.lang.Object ref = notEqual_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            notEqual_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string not_equal = 4;</code>
       * @return The bytes for notEqual.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getNotEqualBytes() {
        java.lang.Object ref = notEqual_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          notEqual_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string not_equal = 4;</code>
       * @param value The notEqual to set.
       * @return This builder for chaining.
       */
      public Builder setNotEqual(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        // Sets bit 0x8 after storing the value; the following onChanged informs any parent
        // builder.
        notEqual_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>optional string not_equal = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearNotEqual() {
        notEqual_ = getDefaultInstance().getNotEqual();
        bitField0_ = (bitField0_ & ~0x00000008);
        onChanged();
        return this;
      }
      /**
       * <code>optional string not_equal = 4;</code>
       * @param value The bytes for notEqual to set.
       * @return This builder for chaining.
       */
      public Builder setNotEqualBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        notEqual_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }

      /**
       * Builder storage for uuid; presence bit 0x10.
       */
      private java.lang.Object uuid_ = "";
      /**
       * <code>optional string uuid = 5;</code>
       * @return Whether the uuid field is set.
       */
      public boolean hasUuid() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>optional string uuid = 5;</code>
       * @return The uuid.
       */
      public java.lang.String getUuid() {
        java.lang.Object ref = uuid_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            uuid_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string uuid = 5;</code>
       * @return The bytes for uuid.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getUuidBytes() {
        java.lang.Object ref = uuid_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          uuid_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string uuid = 5;</code>
       * @param value The uuid to set.
       * @return This builder for chaining.
       */
      public Builder setUuid(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        // Any non-null text is accepted; this class applies no format check to the value.
        uuid_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * <code>optional string uuid = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearUuid() {
        // Clears bit 0x10 and restores "".
        uuid_ = getDefaultInstance().getUuid();
        bitField0_ = (bitField0_ & ~0x00000010);
        onChanged();
        return this;
      }
      /**
       * <code>optional string uuid = 5;</code>
       * @param value The bytes for uuid to set.
       * @return This builder for chaining.
       */
      public Builder setUuidBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        uuid_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }

      /**
       * Builder storage for regex; presence bit 0x20.
       */
      private java.lang.Object regex_ = "";
      /**
       * <code>optional string regex = 6;</code>
       * @return Whether the regex field is set.
       */
      public boolean hasRegex() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <code>optional string regex = 6;</code>
       * @return The regex.
       */
      public java.lang.String getRegex() {
        java.lang.Object ref = regex_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            regex_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string regex = 6;</code>
       * @return The bytes for regex.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getRegexBytes() {
        java.lang.Object ref = regex_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          regex_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string regex = 6;</code>
       * @param value The regex to set.
       * @return This builder for chaining.
       */
      public Builder setRegex(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        // Stored as plain text; the pattern is neither compiled nor checked here.
        regex_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      /**
       * <code>optional string regex = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearRegex() {
        regex_ = getDefaultInstance().getRegex();
        bitField0_ = (bitField0_ & ~0x00000020);
        onChanged();
        return this;
      }
      /**
       * <code>optional string regex = 6;</code>
       * @param value The bytes for regex to set.
       * @return This builder for chaining.
       */
      public Builder setRegexBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        regex_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }

      /**
       * Builder storage for count_min; presence bit 0x40.
       */
      private java.lang.Object countMin_ = "";
      /**
       * <code>optional string count_min = 7;</code>
       * @return Whether the countMin field is set.
       */
      public boolean hasCountMin() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <code>optional string count_min = 7;</code>
       * @return The countMin.
       */
      public java.lang.String getCountMin() {
        java.lang.Object ref = countMin_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            countMin_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string count_min = 7;</code>
       * @return The bytes for countMin.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getCountMinBytes() {
        java.lang.Object ref = countMin_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          countMin_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string count_min = 7;</code>
       * @param value The countMin to set.
       * @return This builder for chaining.
       */
      public Builder setCountMin(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        // The value is text; a non-numeric string is accepted as readily as a numeric one.
        countMin_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * <code>optional string count_min = 7;</code>
       * @return This builder for chaining.
       */
      public Builder clearCountMin() {
        countMin_ = getDefaultInstance().getCountMin();
        bitField0_ = (bitField0_ & ~0x00000040);
        onChanged();
        return this;
      }
      /**
       * <code>optional string count_min = 7;</code>
       * @param value The bytes for countMin to set.
       * @return This builder for chaining.
       */
      public Builder setCountMinBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        countMin_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }

      /**
       * Builder storage for count_max; presence bit 0x80.
       */
      private java.lang.Object countMax_ = "";
      /**
       * <code>optional string count_max = 8;</code>
       * @return Whether the countMax field is set.
       */
      public boolean hasCountMax() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * <code>optional string count_max = 8;</code>
       * @return The countMax.
       */
      public java.lang.String getCountMax() {
        java.lang.Object ref = countMax_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            countMax_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string count_max = 8;</code>
       * @return The bytes for countMax.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getCountMaxBytes() {
        java.lang.Object ref = countMax_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          countMax_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string count_max = 8;</code>
       * @param value The countMax to set.
       * @return This builder for chaining.
       */
      public Builder setCountMax(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        countMax_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }
      /**
       * <code>optional string count_max = 8;</code>
       * @return This builder for chaining.
       */
      public Builder clearCountMax() {
        countMax_ = getDefaultInstance().getCountMax();
        bitField0_ = (bitField0_ & ~0x00000080);
        onChanged();
        return this;
      }
      /**
       * <code>optional string count_max = 8;</code>
       * @param value The bytes for countMax to set.
       * @return This builder for chaining.
       */
      public Builder setCountMaxBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        countMax_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }

      /**
       * Builder storage for count_equal; presence bit 0x100.
       */
      private java.lang.Object countEqual_ = "";
      /**
       * <code>optional string count_equal = 9;</code>
       * @return Whether the countEqual field is set.
       */
      public boolean hasCountEqual() {
        return ((bitField0_ & 0x00000100) != 0);
      }
      /**
       * <code>optional string count_equal = 9;</code>
       * @return The countEqual.
       */
      public java.lang.String getCountEqual() {
        java.lang.Object ref = countEqual_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            countEqual_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string count_equal = 9;</code>
       * @return The bytes for countEqual.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getCountEqualBytes() {
        java.lang.Object ref = countEqual_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          countEqual_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string count_equal = 9;</code>
       * @param value The countEqual to set.
       * @return This builder for chaining.
       */
      public Builder setCountEqual(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        countEqual_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      /**
       * <code>optional string count_equal = 9;</code>
       * @return This builder for chaining.
       */
      public Builder clearCountEqual() {
        countEqual_ = getDefaultInstance().getCountEqual();
        bitField0_ = (bitField0_ & ~0x00000100);
        onChanged();
        return this;
      }
      /**
       * <code>optional string count_equal = 9;</code>
       * @param value The bytes for countEqual to set.
       * @return This builder for chaining.
       */
      public Builder setCountEqualBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        countEqual_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }

      /**
       * Builder storage for count_not_equal; presence bit 0x200.
       */
      private java.lang.Object countNotEqual_ = "";
      /**
       * <code>optional string count_not_equal = 10;</code>
       * @return Whether the countNotEqual field is set.
       */
      public boolean hasCountNotEqual() {
        return ((bitField0_ & 0x00000200) != 0);
      }
      /**
       * <code>optional string count_not_equal = 10;</code>
       * @return The countNotEqual.
       */
      public java.lang.String getCountNotEqual() {
        java.lang.Object ref = countNotEqual_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            countNotEqual_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string count_not_equal = 10;</code>
       * @return The bytes for countNotEqual.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getCountNotEqualBytes() {
        java.lang.Object ref = countNotEqual_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          countNotEqual_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string count_not_equal = 10;</code>
       * @param value The countNotEqual to set.
       * @return This builder for chaining.
       */
      public Builder setCountNotEqual(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        countNotEqual_ = value;
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      /**
       * <code>optional string count_not_equal = 10;</code>
       * @return This builder for chaining.
       */
      public Builder clearCountNotEqual() {
        countNotEqual_ = getDefaultInstance().getCountNotEqual();
        bitField0_ = (bitField0_ & ~0x00000200);
        onChanged();
        return this;
      }
      /**
       * <code>optional string count_not_equal = 10;</code>
       * @param value The bytes for countNotEqual to set.
       * @return This builder for chaining.
       */
      public Builder setCountNotEqualBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        countNotEqual_ = value;
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }

      /**
       * Builder storage for has_key; presence bit 0x400, the highest bit this builder uses.
       */
      private java.lang.Object hasKey_ = "";
      /**
       * <code>optional string has_key = 11;</code>
       * @return Whether the hasKey field is set.
       */
      public boolean hasHasKey() {
        return ((bitField0_ & 0x00000400) != 0);
      }
      /**
       * <code>optional string has_key = 11;</code>
       * @return The hasKey.
       */
      public java.lang.String getHasKey() {
        java.lang.Object ref = hasKey_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            hasKey_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string has_key = 11;</code>
       * @return The bytes for hasKey.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getHasKeyBytes() {
        java.lang.Object ref = hasKey_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          hasKey_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string has_key = 11;</code>
       * @param value The hasKey to set.
       * @return This builder for chaining.
       */
      public Builder setHasKey(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        // Stores the text and sets bit 0x400; the has method for this field is named hasHasKey.
        hasKey_ = value;
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      /**
       * <code>optional string has_key = 11;</code>
       * @return This builder for chaining.
       */
      public Builder clearHasKey() {
        // Clears bit 0x400 and restores "".
        hasKey_ = getDefaultInstance().getHasKey();
        bitField0_ = (bitField0_ & ~0x00000400);
        onChanged();
        return this;
      }
      /**
       * <code>optional string has_key = 11;</code>
       * @param value The bytes for hasKey to set.
       * @return This builder for chaining.
       */
      public Builder setHasKeyBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        hasKey_ = value;
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      /**
       * Overridden only to return this Builder type, so calls can be chained; the work is done by
       * the base class.
       */
      @java.lang.Override
      public final Builder setUnknownFields(
          final shaded.dravator.com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      /**
       * Merges the given unknown fields into those already held and returns this builder for
       * chaining.
       */
      @java.lang.Override
      public final Builder mergeUnknownFields(
          final shaded.dravator.com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:ValidatorOptions)
    }

    // @@protoc_insertion_point(class_scope:ValidatorOptions)
    private static final xg.Validator.ValidatorOptions DEFAULT_INSTANCE;
    static {
      // Built with the no-argument constructor: every string is "" and no bit is set. Every
      // newBuilder and clearX call reads from this instance.
      DEFAULT_INSTANCE = new xg.Validator.ValidatorOptions();
    }

    /**
     * Shared empty instance; mergeFrom compares against it by identity to skip merges with nothing
     * to add.
     */
    public static xg.Validator.ValidatorOptions getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Marked deprecated for direct access; parser() and getParserForType return this same object.
     */
    @java.lang.Deprecated public static final shaded.dravator.com.google.protobuf.Parser<ValidatorOptions>
        PARSER = new shaded.dravator.com.google.protobuf.AbstractParser<ValidatorOptions>() {
      @java.lang.Override
      public ValidatorOptions parsePartialFrom(
          shaded.dravator.com.google.protobuf.CodedInputStream input,
          shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
        // Fills a fresh builder from the input. On any failure, the fields read so far are
        // attached to the thrown exception through buildPartial, so a caller can inspect them as
        // the unfinished message.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (shaded.dravator.com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (shaded.dravator.com.google.protobuf.UninitializedMessageException e) {
          // An uninitialized-message failure is turned into the protocol exception type this
          // method declares.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          // Any other I/O failure is wrapped the same way, so callers of parsePartialFrom handle a
          // single exception type.
          throw new shaded.dravator.com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial is used so that parsing itself applies no initialization check.
        return builder.buildPartial();
      }
    };

    /**
     * Preferred way to reach PARSER without touching the deprecated field.
     */
    public static shaded.dravator.com.google.protobuf.Parser<ValidatorOptions> parser() {
      return PARSER;
    }

    @java.lang.Override
    public shaded.dravator.com.google.protobuf.Parser<ValidatorOptions> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public xg.Validator.ValidatorOptions getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  public interface ValidatorOptionsOrBuilder extends
      // @@protoc_insertion_point(interface_extends:ValidatorOptions)
      shaded.dravator.com.google.protobuf.MessageOrBuilder {

    /**
     * <code>optional string min = 1;</code>
     * @return Whether the min field is set.
     */
    boolean hasMin();
    /**
     * <code>optional string min = 1;</code>
     * @return The min.
     */
    java.lang.String getMin();
    /**
     * <code>optional string min = 1;</code>
     * @return The bytes for min.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getMinBytes();

    /**
     * <code>optional string max = 2;</code>
     * @return Whether the max field is set.
     */
    boolean hasMax();
    /**
     * <code>optional string max = 2;</code>
     * @return The max.
     */
    java.lang.String getMax();
    /**
     * <code>optional string max = 2;</code>
     * @return The bytes for max.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getMaxBytes();

    /**
     * <code>optional string equal = 3;</code>
     * @return Whether the equal field is set.
     */
    boolean hasEqual();
    /**
     * <code>optional string equal = 3;</code>
     * @return The equal.
     */
    java.lang.String getEqual();
    /**
     * <code>optional string equal = 3;</code>
     * @return The bytes for equal.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getEqualBytes();

    /**
     * <code>optional string not_equal = 4;</code>
     * @return Whether the notEqual field is set.
     */
    boolean hasNotEqual();
    /**
     * <code>optional string not_equal = 4;</code>
     * @return The notEqual.
     */
    java.lang.String getNotEqual();
    /**
     * <code>optional string not_equal = 4;</code>
     * @return The bytes for notEqual.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getNotEqualBytes();

    /**
     * <code>optional string uuid = 5;</code>
     * @return Whether the uuid field is set.
     */
    boolean hasUuid();
    /**
     * <code>optional string uuid = 5;</code>
     * @return The uuid.
     */
    java.lang.String getUuid();
    /**
     * <code>optional string uuid = 5;</code>
     * @return The bytes for uuid.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getUuidBytes();

    /**
     * <code>optional string regex = 6;</code>
     * @return Whether the regex field is set.
     */
    boolean hasRegex();
    /**
     * <code>optional string regex = 6;</code>
     * @return The regex.
     */
    java.lang.String getRegex();
    /**
     * <code>optional string regex = 6;</code>
     * @return The bytes for regex.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getRegexBytes();

    /**
     * <code>optional string count_min = 7;</code>
     * @return Whether the countMin field is set.
     */
    boolean hasCountMin();
    /**
     * <code>optional string count_min = 7;</code>
     * @return The countMin.
     */
    java.lang.String getCountMin();
    /**
     * <code>optional string count_min = 7;</code>
     * @return The bytes for countMin.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getCountMinBytes();

    /**
     * <code>optional string count_max = 8;</code>
     * @return Whether the countMax field is set.
     */
    boolean hasCountMax();
    /**
     * <code>optional string count_max = 8;</code>
     * @return The countMax.
     */
    java.lang.String getCountMax();
    /**
     * <code>optional string count_max = 8;</code>
     * @return The bytes for countMax.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getCountMaxBytes();

    /**
     * <code>optional string count_equal = 9;</code>
     * @return Whether the countEqual field is set.
     */
    boolean hasCountEqual();
    /**
     * <code>optional string count_equal = 9;</code>
     * @return The countEqual.
     */
    java.lang.String getCountEqual();
    /**
     * <code>optional string count_equal = 9;</code>
     * @return The bytes for countEqual.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getCountEqualBytes();

    /**
     * <code>optional string count_not_equal = 10;</code>
     * @return Whether the countNotEqual field is set.
     */
    boolean hasCountNotEqual();
    /**
     * <code>optional string count_not_equal = 10;</code>
     * @return The countNotEqual.
     */
    java.lang.String getCountNotEqual();
    /**
     * <code>optional string count_not_equal = 10;</code>
     * @return The bytes for countNotEqual.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getCountNotEqualBytes();

    /**
     * <code>optional string has_key = 11;</code>
     * @return Whether the hasKey field is set.
     */
    boolean hasHasKey();
    /**
     * <code>optional string has_key = 11;</code>
     * @return The hasKey.
     */
    java.lang.String getHasKey();
    /**
     * <code>optional string has_key = 11;</code>
     * @return The bytes for hasKey.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getHasKeyBytes();
  }
  /**
   * Protobuf type {@code OneofValidatorOptions}
   */
  public  static final class OneofValidatorOptions extends
      shaded.dravator.com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:OneofValidatorOptions)
      OneofValidatorOptionsOrBuilder {
  /**
   * Fixed serial version for this message class.
   */
  private static final long serialVersionUID = 0L;
    // Use OneofValidatorOptions.newBuilder() to construct.
    private OneofValidatorOptions(shaded.dravator.com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * The single string starts as "" with no presence bit, so getRequired returns "" and
     * hasRequired returns false.
     */
    private OneofValidatorOptions() {
      required_ = "";
    }

    @java.lang.Override
  @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      return new OneofValidatorOptions();
    }

    /**
     * Points at the second message descriptor set up in the outer static block.
     */
    public static final shaded.dravator.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return xg.Validator.internal_static_OneofValidatorOptions_descriptor;
    }

    /**
     * Reflective accessor table for the single property named Required, bound on first use.
     */
    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return xg.Validator.internal_static_OneofValidatorOptions_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              xg.Validator.OneofValidatorOptions.class, xg.Validator.OneofValidatorOptions.Builder.class);
    }

    /**
     * Presence mask with a single used bit, 0x1, for required.
     */
    private int bitField0_;
    /**
     * Field number 1, tag 1 << 3 | 2 = 10; the same tag as min in ValidatorOptions, which is
     * harmless because each message decodes its own bytes.
     */
    public static final int REQUIRED_FIELD_NUMBER = 1;
    /**
     * Holds a String or ByteString; volatile so a swapped form is visible across threads.
     */
    private volatile java.lang.Object required_ = "";
    /**
     * <code>optional string required = 1;</code>
     * @return Whether the required field is set.
     */
    @java.lang.Override
    public boolean hasRequired() {
      // True once required has been set or parsed, including when the value is "".
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string required = 1;</code>
     * @return The required.
     */
    @java.lang.Override
    public java.lang.String getRequired() {
      // A parsed ByteString is decoded and, when it is valid UTF-8, cached as the String form.
      java.lang.Object ref = required_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          required_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string required = 1;</code>
     * @return The bytes for required.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getRequiredBytes() {
      java.lang.Object ref = required_;
      // A stored String is encoded once and replaced by its ByteString.
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        required_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Same -1/1 cache as in ValidatorOptions; only 1 is ever assigned here.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes field 1 only when its bit is set, then the retained unknown fields.
     */
    @java.lang.Override
    public void writeTo(shaded.dravator.com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 1, required_);
      }
      getUnknownFields().writeTo(output);
    }

    /**
     * Cached after the first call. Example: required = "ab" gives 1 tag byte + 1 length byte + 2 =
     * 4 bytes, plus any unknown fields.
     */
    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(1, required_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Equal when presence matches, the decoded values match where present, and the unknown fields
     * match.
     */
    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof xg.Validator.OneofValidatorOptions)) {
        return super.equals(obj);
      }
      xg.Validator.OneofValidatorOptions other = (xg.Validator.OneofValidatorOptions) obj;

      if (hasRequired() != other.hasRequired()) return false;
      if (hasRequired()) {
        if (!getRequired()
            .equals(other.getRequired())) return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    /**
     * Same mixing scheme as ValidatorOptions, with at most one field term; 0 again means not
     * cached.
     */
    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasRequired()) {
        hash = (37 * hash) + REQUIRED_FIELD_NUMBER;
        hash = (53 * hash) + getRequired().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * All parse entry points end in PARSER, directly or through parseWithIOException for streams.
     */
    public static xg.Validator.OneofValidatorOptions parseFrom(
        java.nio.ByteBuffer data)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static xg.Validator.OneofValidatorOptions parseFrom(
        java.nio.ByteBuffer data,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static xg.Validator.OneofValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.ByteString data)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static xg.Validator.OneofValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.ByteString data,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static xg.Validator.OneofValidatorOptions parseFrom(byte[] data)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static xg.Validator.OneofValidatorOptions parseFrom(
        byte[] data,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static xg.Validator.OneofValidatorOptions parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static xg.Validator.OneofValidatorOptions parseFrom(
        java.io.InputStream input,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Length-prefixed read for several messages on one stream; returns null when the stream is
     * already at its end.
     */
    public static xg.Validator.OneofValidatorOptions parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static xg.Validator.OneofValidatorOptions parseDelimitedFrom(
        java.io.InputStream input,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static xg.Validator.OneofValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static xg.Validator.OneofValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.CodedInputStream input,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Every builder starts from the default instance's toBuilder, which yields an empty Builder.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(xg.Validator.OneofValidatorOptions prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      // A non-default instance is copied into a new builder through mergeFrom.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code OneofValidatorOptions}
     */
    public static final class Builder extends
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:OneofValidatorOptions)
        xg.Validator.OneofValidatorOptionsOrBuilder {
      public static final shaded.dravator.com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return xg.Validator.internal_static_OneofValidatorOptions_descriptor;
      }

      @java.lang.Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return xg.Validator.internal_static_OneofValidatorOptions_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                xg.Validator.OneofValidatorOptions.class, xg.Validator.OneofValidatorOptions.Builder.class);
      }

      // Construct using xg.Validator.OneofValidatorOptions.newBuilder()
      private Builder() {
      }

      private Builder(
          shaded.dravator.com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
        super(parent);
      }
      /**
       * Drops unknown fields, clears the bit and restores "".
       */
      @java.lang.Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        required_ = "";
        return this;
      }

      @java.lang.Override
      public shaded.dravator.com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return xg.Validator.internal_static_OneofValidatorOptions_descriptor;
      }

      @java.lang.Override
      public xg.Validator.OneofValidatorOptions getDefaultInstanceForType() {
        return xg.Validator.OneofValidatorOptions.getDefaultInstance();
      }

      /**
       * isInitialized on the result returns true for this message, so build returns the partial
       * result.
       */
      @java.lang.Override
      public xg.Validator.OneofValidatorOptions build() {
        xg.Validator.OneofValidatorOptions result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies required only when its bit is set; otherwise the result keeps the "" default.
       */
      @java.lang.Override
      public xg.Validator.OneofValidatorOptions buildPartial() {
        xg.Validator.OneofValidatorOptions result = new xg.Validator.OneofValidatorOptions(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Transfers the value and bit 0x1 when set; no other bits exist.
       */
      private void buildPartial0(xg.Validator.OneofValidatorOptions result) {
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.required_ = required_;
          to_bitField0_ |= 0x00000001;
        }
        result.bitField0_ |= to_bitField0_;
      }

      /**
       * Typed merge for the same message type; any other message is merged reflectively by the
       * base class.
       */
      @java.lang.Override
      public Builder mergeFrom(shaded.dravator.com.google.protobuf.Message other) {
        if (other instanceof xg.Validator.OneofValidatorOptions) {
          return mergeFrom((xg.Validator.OneofValidatorOptions)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * A set required in other replaces the builder's value; unknown fields are merged, not
       * replaced.
       */
      public Builder mergeFrom(xg.Validator.OneofValidatorOptions other) {
        if (other == xg.Validator.OneofValidatorOptions.getDefaultInstance()) return this;
        if (other.hasRequired()) {
          required_ = other.required_;
          bitField0_ |= 0x00000001;
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      /**
       * The single field is optional, so any builder state is initialized.
       */
      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Only tag 10 is known here; every other tag goes to unknown fields, and a repeated tag 10
       * keeps the last value.
       */
      @java.lang.Override
      public Builder mergeFrom(
          shaded.dravator.com.google.protobuf.CodedInputStream input,
          shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Null registry is rejected before any input is consumed.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // Raw bytes are stored without UTF-8 checking; decoding waits for getRequired.
                required_ = input.readBytes();
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (shaded.dravator.com.google.protobuf.InvalidProtocolBufferException e) {
          // Rethrows the wrapped IOException itself when one caused the failure.
          throw e.unwrapIOException();
        } finally {
          // Notifies listeners even when parsing stopped partway.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Builder-side presence mask; only bit 0x1 is used.
       */
      private int bitField0_;

      /**
       * Builder storage for required, in either String or ByteString form.
       */
      private java.lang.Object required_ = "";
      /**
       * <code>optional string required = 1;</code>
       * @return Whether the required field is set.
       */
      public boolean hasRequired() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>optional string required = 1;</code>
       * @return The required.
       */
      public java.lang.String getRequired() {
        // Same conditional decode-and-cache as the message getter.
        java.lang.Object ref = required_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            required_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string required = 1;</code>
       * @return The bytes for required.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getRequiredBytes() {
        java.lang.Object ref = required_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          required_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string required = 1;</code>
       * @param value The required to set.
       * @return This builder for chaining.
       */
      public Builder setRequired(
          java.lang.String value) {
        // Null is rejected; any other text, including "", sets the field.
        if (value == null) { throw new NullPointerException(); }
        required_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>optional string required = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearRequired() {
        // Restores "" from the default instance and clears the bit.
        required_ = getDefaultInstance().getRequired();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
        return this;
      }
      /**
       * <code>optional string required = 1;</code>
       * @param value The bytes for required to set.
       * @return This builder for chaining.
       */
      public Builder setRequiredBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        // Stores raw bytes; invalid UTF-8 is kept and decoded with replacement characters on read.
        if (value == null) { throw new NullPointerException(); }
        required_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * Returns the Builder type for chaining; the base class does the work.
       */
      @java.lang.Override
      public final Builder setUnknownFields(
          final shaded.dravator.com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final shaded.dravator.com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:OneofValidatorOptions)
    }

    // @@protoc_insertion_point(class_scope:OneofValidatorOptions)
    private static final xg.Validator.OneofValidatorOptions DEFAULT_INSTANCE;
    static {
      // Empty shared instance: required is "" and unset.
      DEFAULT_INSTANCE = new xg.Validator.OneofValidatorOptions();
    }

    public static xg.Validator.OneofValidatorOptions getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Deprecated field; parser() and getParserForType return the same object.
     */
    @java.lang.Deprecated public static final shaded.dravator.com.google.protobuf.Parser<OneofValidatorOptions>
        PARSER = new shaded.dravator.com.google.protobuf.AbstractParser<OneofValidatorOptions>() {
      @java.lang.Override
      public OneofValidatorOptions parsePartialFrom(
          shaded.dravator.com.google.protobuf.CodedInputStream input,
          shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
        // Same error handling as the other parsers: the partial result is attached to whatever
        // exception is thrown.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (shaded.dravator.com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (shaded.dravator.com.google.protobuf.UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new shaded.dravator.com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    /**
     * Accessor for the shared parser.
     */
    public static shaded.dravator.com.google.protobuf.Parser<OneofValidatorOptions> parser() {
      return PARSER;
    }

    @java.lang.Override
    public shaded.dravator.com.google.protobuf.Parser<OneofValidatorOptions> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public xg.Validator.OneofValidatorOptions getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  public interface OneofValidatorOptionsOrBuilder extends
      // @@protoc_insertion_point(interface_extends:OneofValidatorOptions)
      shaded.dravator.com.google.protobuf.MessageOrBuilder {

    /**
     * <code>optional string required = 1;</code>
     * @return Whether the required field is set.
     */
    boolean hasRequired();
    /**
     * <code>optional string required = 1;</code>
     * @return The required.
     */
    java.lang.String getRequired();
    /**
     * <code>optional string required = 1;</code>
     * @return The bytes for required.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getRequiredBytes();
  }
  /**
   * Protobuf type {@code EnumValidatorOptions}
   */
  public  static final class EnumValidatorOptions extends
      shaded.dravator.com.google.protobuf.GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:EnumValidatorOptions)
      EnumValidatorOptionsOrBuilder {
  /**
   * Fixed serial version for this message class.
   */
  private static final long serialVersionUID = 0L;
    // Use EnumValidatorOptions.newBuilder() to construct.
    private EnumValidatorOptions(shaded.dravator.com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * The single string starts as "" with no presence bit.
     */
    private EnumValidatorOptions() {
      notEqual_ = "";
    }

    /**
     * Runtime hook for a fresh empty instance; the argument only distinguishes the overload.
     */
    @java.lang.Override
  @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        UnusedPrivateParameter unused) {
      return new EnumValidatorOptions();
    }

    /**
     * Points at the third message descriptor set up in the outer static block.
     */
    public static final shaded.dravator.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return xg.Validator.internal_static_EnumValidatorOptions_descriptor;
    }

    /**
     * Reflective accessor table for the property named NotEqual.
     */
    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return xg.Validator.internal_static_EnumValidatorOptions_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              xg.Validator.EnumValidatorOptions.class, xg.Validator.EnumValidatorOptions.Builder.class);
    }

    /**
     * Presence mask with one used bit, 0x1.
     */
    private int bitField0_;
    /**
     * Field number 1 here, tag 10, unlike field 4 with tag 34 for the same name in
     * ValidatorOptions.
     */
    public static final int NOT_EQUAL_FIELD_NUMBER = 1;
    /**
     * Holds a String or ByteString; volatile so a swapped form is seen by other threads.
     */
    private volatile java.lang.Object notEqual_ = "";
    /**
     * <code>optional string not_equal = 1;</code>
     * @return Whether the notEqual field is set.
     */
    @java.lang.Override
    public boolean hasNotEqual() {
      // True once the field has been set or parsed, even when its value is "".
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string not_equal = 1;</code>
     * @return The notEqual.
     */
    @java.lang.Override
    public java.lang.String getNotEqual() {
      // Decodes a parsed ByteString and caches the String only when the bytes are valid UTF-8.
      java.lang.Object ref = notEqual_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        shaded.dravator.com.google.protobuf.ByteString bs = 
            (shaded.dravator.com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          notEqual_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string not_equal = 1;</code>
     * @return The bytes for notEqual.
     */
    @java.lang.Override
    public shaded.dravator.com.google.protobuf.ByteString
        getNotEqualBytes() {
      java.lang.Object ref = notEqual_;
      // Encodes a stored String once and keeps the ByteString.
      if (ref instanceof java.lang.String) {
        shaded.dravator.com.google.protobuf.ByteString b = 
            shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                (java.lang.String) ref);
        notEqual_ = b;
        return b;
      } else {
        return (shaded.dravator.com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Same -1/1 cache; only 1 is assigned.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes field 1 only when set, followed by unknown fields.
     */
    @java.lang.Override
    public void writeTo(shaded.dravator.com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.writeString(output, 1, notEqual_);
      }
      getUnknownFields().writeTo(output);
    }

    /**
     * Cached after the first call; the unset value -1 triggers the computation.
     */
    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += shaded.dravator.com.google.protobuf.GeneratedMessageV3.computeStringSize(1, notEqual_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Presence, value and unknown fields must all match.
     */
    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof xg.Validator.EnumValidatorOptions)) {
        return super.equals(obj);
      }
      xg.Validator.EnumValidatorOptions other = (xg.Validator.EnumValidatorOptions) obj;

      if (hasNotEqual() != other.hasNotEqual()) return false;
      if (hasNotEqual()) {
        if (!getNotEqual()
            .equals(other.getNotEqual())) return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    /**
     * Descriptor hash first, then the field when present, then unknown fields; 0 means not cached.
     */
    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasNotEqual()) {
        hash = (37 * hash) + NOT_EQUAL_FIELD_NUMBER;
        hash = (53 * hash) + getNotEqual().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Thin wrappers over PARSER; stream variants surface I/O failures as IOException.
     */
    public static xg.Validator.EnumValidatorOptions parseFrom(
        java.nio.ByteBuffer data)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static xg.Validator.EnumValidatorOptions parseFrom(
        java.nio.ByteBuffer data,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static xg.Validator.EnumValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.ByteString data)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static xg.Validator.EnumValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.ByteString data,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static xg.Validator.EnumValidatorOptions parseFrom(byte[] data)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static xg.Validator.EnumValidatorOptions parseFrom(
        byte[] data,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static xg.Validator.EnumValidatorOptions parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static xg.Validator.EnumValidatorOptions parseFrom(
        java.io.InputStream input,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Length-prefixed read; returns null at end of stream.
     */
    public static xg.Validator.EnumValidatorOptions parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static xg.Validator.EnumValidatorOptions parseDelimitedFrom(
        java.io.InputStream input,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static xg.Validator.EnumValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static xg.Validator.EnumValidatorOptions parseFrom(
        shaded.dravator.com.google.protobuf.CodedInputStream input,
        shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return shaded.dravator.com.google.protobuf.GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Builders start empty from the default instance.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(xg.Validator.EnumValidatorOptions prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      // A non-default instance is copied through mergeFrom.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code EnumValidatorOptions}
     */
    public static final class Builder extends
        shaded.dravator.com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:EnumValidatorOptions)
        xg.Validator.EnumValidatorOptionsOrBuilder {
      public static final shaded.dravator.com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return xg.Validator.internal_static_EnumValidatorOptions_descriptor;
      }

      @java.lang.Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return xg.Validator.internal_static_EnumValidatorOptions_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                xg.Validator.EnumValidatorOptions.class, xg.Validator.EnumValidatorOptions.Builder.class);
      }

      // Construct using xg.Validator.EnumValidatorOptions.newBuilder()
      private Builder() {
      }

      private Builder(
          shaded.dravator.com.google.protobuf.GeneratedMessageV3.BuilderParent parent) {
        super(parent);
      }
      /**
       * Drops unknown fields, clears the bit and restores "".
       */
      @java.lang.Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        notEqual_ = "";
        return this;
      }

      @java.lang.Override
      public shaded.dravator.com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return xg.Validator.internal_static_EnumValidatorOptions_descriptor;
      }

      @java.lang.Override
      public xg.Validator.EnumValidatorOptions getDefaultInstanceForType() {
        return xg.Validator.EnumValidatorOptions.getDefaultInstance();
      }

      /**
       * The isInitialized check on the result returns true for this message, so build returns the
       * partial result.
       */
      @java.lang.Override
      public xg.Validator.EnumValidatorOptions build() {
        xg.Validator.EnumValidatorOptions result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the field only when its bit is set, then calls onBuilt.
       */
      @java.lang.Override
      public xg.Validator.EnumValidatorOptions buildPartial() {
        xg.Validator.EnumValidatorOptions result = new xg.Validator.EnumValidatorOptions(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Transfers the value and bit 0x1 when set.
       */
      private void buildPartial0(xg.Validator.EnumValidatorOptions result) {
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.notEqual_ = notEqual_;
          to_bitField0_ |= 0x00000001;
        }
        result.bitField0_ |= to_bitField0_;
      }

      /**
       * Typed merge for the same type; other messages are merged reflectively.
       */
      @java.lang.Override
      public Builder mergeFrom(shaded.dravator.com.google.protobuf.Message other) {
        if (other instanceof xg.Validator.EnumValidatorOptions) {
          return mergeFrom((xg.Validator.EnumValidatorOptions)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * A set value in other replaces the builder's value; unknown fields are merged.
       */
      public Builder mergeFrom(xg.Validator.EnumValidatorOptions other) {
        if (other == xg.Validator.EnumValidatorOptions.getDefaultInstance()) return this;
        if (other.hasNotEqual()) {
          notEqual_ = other.notEqual_;
          bitField0_ |= 0x00000001;
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      /**
       * The only field is optional, so this returns true.
       */
      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Only tag 10 is recognised; others become unknown fields, and the last tag 10 wins.
       */
      @java.lang.Override
      public Builder mergeFrom(
          shaded.dravator.com.google.protobuf.CodedInputStream input,
          shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Null registry is rejected before reading.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // Stores raw bytes; UTF-8 is not checked until getNotEqual decodes them.
                notEqual_ = input.readBytes();
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (shaded.dravator.com.google.protobuf.InvalidProtocolBufferException e) {
          // Surfaces the underlying IOException when the failure wraps one.
          throw e.unwrapIOException();
        } finally {
          // Listeners are notified even after a partial parse.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Builder-side presence mask; only bit 0x1 is used.
       */
      private int bitField0_;

      /**
       * Builder storage in either String or ByteString form.
       */
      private java.lang.Object notEqual_ = "";
      /**
       * <code>optional string not_equal = 1;</code>
       * @return Whether the notEqual field is set.
       */
      public boolean hasNotEqual() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>optional string not_equal = 1;</code>
       * @return The notEqual.
       */
      public java.lang.String getNotEqual() {
        // Conditional decode-and-cache, as in the message getter.
        java.lang.Object ref = notEqual_;
        if (!(ref instanceof java.lang.String)) {
          shaded.dravator.com.google.protobuf.ByteString bs =
              (shaded.dravator.com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            notEqual_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * <code>optional string not_equal = 1;</code>
       * @return The bytes for notEqual.
       */
      public shaded.dravator.com.google.protobuf.ByteString
          getNotEqualBytes() {
        java.lang.Object ref = notEqual_;
        if (ref instanceof String) {
          shaded.dravator.com.google.protobuf.ByteString b = 
              shaded.dravator.com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          notEqual_ = b;
          return b;
        } else {
          return (shaded.dravator.com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * <code>optional string not_equal = 1;</code>
       * @param value The notEqual to set.
       * @return This builder for chaining.
       */
      public Builder setNotEqual(
          java.lang.String value) {
        // Rejects null; otherwise stores the text and sets bit 0x1.
        if (value == null) { throw new NullPointerException(); }
        notEqual_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>optional string not_equal = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearNotEqual() {
        // Restores "" and clears the bit so hasNotEqual returns false.
        notEqual_ = getDefaultInstance().getNotEqual();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
        return this;
      }
      /**
       * <code>optional string not_equal = 1;</code>
       * @param value The bytes for notEqual to set.
       * @return This builder for chaining.
       */
      public Builder setNotEqualBytes(
          shaded.dravator.com.google.protobuf.ByteString value) {
        // Stores raw bytes without a UTF-8 check.
        if (value == null) { throw new NullPointerException(); }
        notEqual_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * Chaining override; the base class does the work.
       */
      @java.lang.Override
      public final Builder setUnknownFields(
          final shaded.dravator.com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final shaded.dravator.com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:EnumValidatorOptions)
    }

    // @@protoc_insertion_point(class_scope:EnumValidatorOptions)
    private static final xg.Validator.EnumValidatorOptions DEFAULT_INSTANCE;
    static {
      // Empty shared instance: the value is "" and unset.
      DEFAULT_INSTANCE = new xg.Validator.EnumValidatorOptions();
    }

    public static xg.Validator.EnumValidatorOptions getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Deprecated field; parser() and getParserForType return the same object.
     */
    @java.lang.Deprecated public static final shaded.dravator.com.google.protobuf.Parser<EnumValidatorOptions>
        PARSER = new shaded.dravator.com.google.protobuf.AbstractParser<EnumValidatorOptions>() {
      @java.lang.Override
      public EnumValidatorOptions parsePartialFrom(
          shaded.dravator.com.google.protobuf.CodedInputStream input,
          shaded.dravator.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws shaded.dravator.com.google.protobuf.InvalidProtocolBufferException {
        // A failed parse attaches the fields read so far to the thrown exception.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (shaded.dravator.com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (shaded.dravator.com.google.protobuf.UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new shaded.dravator.com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    /**
     * Accessor for the shared parser.
     */
    public static shaded.dravator.com.google.protobuf.Parser<EnumValidatorOptions> parser() {
      return PARSER;
    }

    @java.lang.Override
    public shaded.dravator.com.google.protobuf.Parser<EnumValidatorOptions> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public xg.Validator.EnumValidatorOptions getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  public interface EnumValidatorOptionsOrBuilder extends
      // @@protoc_insertion_point(interface_extends:EnumValidatorOptions)
      shaded.dravator.com.google.protobuf.MessageOrBuilder {

    /**
     * <code>optional string not_equal = 1;</code>
     * @return Whether the notEqual field is set.
     */
    boolean hasNotEqual();
    /**
     * <code>optional string not_equal = 1;</code>
     * @return The notEqual.
     */
    java.lang.String getNotEqual();
    /**
     * <code>optional string not_equal = 1;</code>
     * @return The bytes for notEqual.
     */
    shaded.dravator.com.google.protobuf.ByteString
        getNotEqualBytes();
  }
  /**
   * Extension number under which FieldOptions carries a ValidatorOptions; as a length-delimited
   * field its tag is 68101 × 8 + 2 = 544810. The extension object below starts without a
   * descriptor and is bound by internalInit in the static block.
   */
  public static final int VALIDATOR_FIELD_NUMBER = 68101;
  /**
   * <code>extend .google.protobuf.FieldOptions { ... }</code>
   */
  public static final
    shaded.dravator.com.google.protobuf.GeneratedMessage.GeneratedExtension<
      shaded.dravator.com.google.protobuf.DescriptorProtos.FieldOptions,
      xg.Validator.ValidatorOptions> validator = shaded.dravator.com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        xg.Validator.ValidatorOptions.class,
        xg.Validator.ValidatorOptions.getDefaultInstance());
  /**
   * Extension number on OneofOptions for a OneofValidatorOptions value; the object is bound to its
   * descriptor by internalInit in the static block.
   */
  public static final int ONEOF_VALIDATOR_FIELD_NUMBER = 68102;
  /**
   * <code>extend .google.protobuf.OneofOptions { ... }</code>
   */
  public static final
    shaded.dravator.com.google.protobuf.GeneratedMessage.GeneratedExtension<
      shaded.dravator.com.google.protobuf.DescriptorProtos.OneofOptions,
      xg.Validator.OneofValidatorOptions> oneofValidator = shaded.dravator.com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        xg.Validator.OneofValidatorOptions.class,
        xg.Validator.OneofValidatorOptions.getDefaultInstance());
  /**
   * Extension number on EnumOptions for an EnumValidatorOptions value; it is bound the same way,
   * third in order.
   */
  public static final int ENUM_VALIDATOR_FIELD_NUMBER = 68103;
  /**
   * <code>extend .google.protobuf.EnumOptions { ... }</code>
   */
  public static final
    shaded.dravator.com.google.protobuf.GeneratedMessage.GeneratedExtension<
      shaded.dravator.com.google.protobuf.DescriptorProtos.EnumOptions,
      xg.Validator.EnumValidatorOptions> enumValidator = shaded.dravator.com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        xg.Validator.EnumValidatorOptions.class,
        xg.Validator.EnumValidatorOptions.getDefaultInstance());

  /**
   * Message descriptor looked up from the file descriptor in the static block; each nested class
   * reads it through getDescriptor.
   */
  private static final shaded.dravator.com.google.protobuf.Descriptors.Descriptor
    internal_static_ValidatorOptions_descriptor;
  /**
   * Reflection table built in the static block from this descriptor and the property names.
   */
  private static final 
    shaded.dravator.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ValidatorOptions_fieldAccessorTable;
  /**
   * Descriptor for OneofValidatorOptions, index 1 of the file's message types.
   */
  private static final shaded.dravator.com.google.protobuf.Descriptors.Descriptor
    internal_static_OneofValidatorOptions_descriptor;
  private static final 
    shaded.dravator.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_OneofValidatorOptions_fieldAccessorTable;
  /**
   * Descriptor for EnumValidatorOptions, index 2 of the file's message types.
   */
  private static final shaded.dravator.com.google.protobuf.Descriptors.Descriptor
    internal_static_EnumValidatorOptions_descriptor;
  private static final 
    shaded.dravator.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_EnumValidatorOptions_fieldAccessorTable;

  /**
   * Not final but assigned once, in the static block; every descriptor lookup in this class starts
   * from it.
   */
  private static  shaded.dravator.com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized file descriptor, split into string literals and handed unchanged to
    // internalBuildGeneratedFileFrom.
    java.lang.String[] descriptorData = {
      "\n#libxgproto/protobuf/validator.proto\032 g" +
      "oogle/protobuf/descriptor.proto\"\320\001\n\020Vali" +
      "datorOptions\022\013\n\003min\030\001 \001(\t\022\013\n\003max\030\002 \001(\t\022\r" +
      "\n\005equal\030\003 \001(\t\022\021\n\tnot_equal\030\004 \001(\t\022\014\n\004uuid" +
      "\030\005 \001(\t\022\r\n\005regex\030\006 \001(\t\022\021\n\tcount_min\030\007 \001(\t" +
      "\022\021\n\tcount_max\030\010 \001(\t\022\023\n\013count_equal\030\t \001(\t" +
      "\022\027\n\017count_not_equal\030\n \001(\t\022\017\n\007has_key\030\013 " +
      "\001(\t\")\n\025OneofValidatorOptions\022\020\n\010required" +
      "\030\001 \001(\t\")\n\024EnumValidatorOptions\022\021\n\tnot_eq" +
      "ual\030\001 \001(\t:E\n\tvalidator\022\035.google.protobuf" +
      ".FieldOptions\030\205\224\004 \001(\0132\021.ValidatorOptions" +
      ":P\n\017oneof_validator\022\035.google.protobuf.On" +
      "eofOptions\030\206\224\004 \001(\0132\026.OneofValidatorOptio" +
      "ns:M\n\016enum_validator\022\034.google.protobuf.E" +
      "numOptions\030\207\224\004 \001(\0132\025.EnumValidatorOption" +
      "sB\007\n\002xg\370\001\001"
    };
    // Builds the file descriptor and resolves its references against the listed dependency, the
    // descriptor set that defines FieldOptions, OneofOptions and EnumOptions. An input that does
    // not parse or resolve makes class initialization fail.
    descriptor = shaded.dravator.com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new shaded.dravator.com.google.protobuf.Descriptors.FileDescriptor[] {
          shaded.dravator.com.google.protobuf.DescriptorProtos.getDescriptor(),
        });
    // Index 0 follows the order of message types inside the serialized descriptor; the same
    // applies to indices 1 and 2 below.
    internal_static_ValidatorOptions_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Property names in field order; the table uses them to find the hasX, getX and setX methods
    // of the message and Builder, so a name out of step with a field would bind the wrong
    // accessors.
    internal_static_ValidatorOptions_fieldAccessorTable = new
      shaded.dravator.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ValidatorOptions_descriptor,
        new java.lang.String[] { "Min", "Max", "Equal", "NotEqual", "Uuid", "Regex", "CountMin", "CountMax", "CountEqual", "CountNotEqual", "HasKey", });
    internal_static_OneofValidatorOptions_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_OneofValidatorOptions_fieldAccessorTable = new
      shaded.dravator.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_OneofValidatorOptions_descriptor,
        new java.lang.String[] { "Required", });
    internal_static_EnumValidatorOptions_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_EnumValidatorOptions_fieldAccessorTable = new
      shaded.dravator.com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_EnumValidatorOptions_descriptor,
        new java.lang.String[] { "NotEqual", });
    // Binds each extension to its descriptor by index; until these calls run, the extension
    // objects have no descriptor, so they come after the descriptor is built.
    validator.internalInit(descriptor.getExtensions().get(0));
    oneofValidator.internalInit(descriptor.getExtensions().get(1));
    enumValidator.internalInit(descriptor.getExtensions().get(2));
    // Calling this static method makes sure the dependency's class is initialized; the returned
    // value is not needed.
    shaded.dravator.com.google.protobuf.DescriptorProtos.getDescriptor();
  }

  /**
   * Returns the file descriptor built in the static block; accessing it from outside runs that
   * block first.
   */
  public static  shaded.dravator.com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
}
