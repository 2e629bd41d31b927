/*
 * Decodes Base64 text, treating both the encoded input and the decoded bytes as UTF-8.
 */
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class StringUtils {

    public static final String UTF_8_STR = "UTF-8";

    public static String decodeUTF8Base64String(String inputString) throws UnsupportedEncodingException {
        byte[] decodedBytes = Base64.decodeBase64(inputString.getBytes(UTF_8_STR));
        return new String(decodedBytes,UTF_8_STR);
    }
}
