/*
 * Static helpers for argument checks, Base64 decoding and serial-number comparison. Each check
 * returns its input or throws a CodeException carrying a code from CFCAPublicConstant, so callers
 * can validate inline. Serial comparison normalizes both strings, then uses null-aware equality.
 */
package cfca.mobile.scap.util;

import android.util.Base64;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.exception.CodeException;

public final class CFCAUtil {

    private CFCAUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static <T> boolean isEquals(T obj1, T obj2) {
        // Two nulls are equal; a null first argument with a non-null second is unequal; otherwise
        // obj1.equals decides.
        return obj1 == null && obj2 == null || obj1 != null && obj1.equals(obj2);
    }

    public static byte[] checkAndParseBase64(String base64) throws CodeException {
        try {
            return Base64.decode(base64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Malformed input makes the decoder throw IllegalArgumentException, which is rethrown
            // under SCAP_BASE64_ERROR with the decoder's message.
            throw new CodeException(CFCAPublicConstant.SCAP_BASE64_ERROR, "Base64 decode failed: " + e.getLocalizedMessage());
        }
    }

    public static String checkNotEmpty(String str, String msg) throws CodeException {
        if (isEmpty(str)) {
            throw new CodeException(CFCAPublicConstant.SCAP_PARAMETER_ERROR, msg);
        } else {
            return str;
        }
    }

    public static <T> T checkNotNull(T object, String msg) throws CodeException {
        if (object == null) {
            throw new CodeException(CFCAPublicConstant.SCAP_PARAMETER_ERROR, msg);
        } else {
            return object;
        }
    }

    public static void checkArgument(boolean expr, String msg) throws CodeException {
        if (!expr) {
            throw new CodeException(CFCAPublicConstant.SCAP_PARAMETER_ERROR, msg);
        }
    }

    public static void checkResultCode(int code, String msg) throws CodeException {
        // Zero means success; any other value becomes the exception's own code rather than
        // SCAP_PARAMETER_ERROR.
        if (code != 0) {
            throw new CodeException(code, msg);
        }
    }

    // Compares serial numbers ignoring leading zeros and letter case.
    public static boolean SerialNumberEquals(String serialNumber1, String serialNumber2) {

        // Example: "000A1" and "a1" both normalize to "a1" and match; two nulls match, one null
        // does not.
        return isEquals(ConvertSerialNumber(serialNumber1), ConvertSerialNumber(serialNumber2));

    }

    private static String ConvertSerialNumber(String arg) {
        if (arg == null) {
            return null;
        } else {
            return TrimPrefix(arg, '0').toLowerCase();
        }
    }

    private static String TrimPrefix(String str, char prefix) {
        int offset;
        for (offset = 0; offset < str.length(); offset++) {
            if (str.charAt(offset) != prefix) {
                break;
            }
        }
        // If every character is the prefix, offset reaches the length and the result is empty, so
        // "000" equals "0".
        return str.substring(offset);
    }
}
