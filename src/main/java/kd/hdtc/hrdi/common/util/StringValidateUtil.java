/*
 * Static check that scans a string for anything outside ASCII letters, digits and underscore.
 */
package kd.hdtc.hrdi.common.util;

/**
 * 字符串校验工具
 */
public final class StringValidateUtil {

    private StringValidateUtil() {
    }

    /**
     * 是否包含除英文字母、数字、下划线以外的字符
     */
    public static boolean containsSpecialCharacter(String str) {
        // Null counts as clean, and so does the empty string, because the loop never runs.
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            boolean legal = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            if (!legal) {
                // Stops at the first disallowed character; non-ASCII letters and spaces count as
                // special.
                return true;
            }
        }
        return false;
    }
}
