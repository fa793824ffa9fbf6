package app.assets;

/**
 * Payload bytes for the core: a boolean as the text "true"/"false", a text as UTF-8.
 */
public class BooleanBytesEncoder {

    public static byte[] toByteArray(boolean value) {
        return encode(String.valueOf(value));
    }

    public static byte[] encode(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
