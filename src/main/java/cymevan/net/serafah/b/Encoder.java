package cymevan.net.serafah.b;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Symmetric, URL-safe text encoding (UTF-8, then unpadded URL-safe Base64). Plain Java, so the
 * stub server decodes image requests with it too.
 */
public class Encoder {

    public static String encode(String text) {
        // "a" encodes to "YQ", where padded Base64 would give "YQ==".
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Text that is not valid encoded input gives "". */
    public static String decode(String text) {
        try {
            // The URL decoder takes input without padding; the standard alphabet's "+" and "/" are
            // rejected and give "".
            return new String(Base64.getUrlDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
