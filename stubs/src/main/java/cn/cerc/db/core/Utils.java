// Stand-in for the summer framework's string and number helpers, written from the calls the program makes.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class Utils {
    private static final SecureRandom random = new SecureRandom();

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    /** True for a whole or decimal number, optionally signed. */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[-+]?\\d+(\\.\\d+)?");
    }

    public static boolean isNotNumeric(String text) {
        return !isNumeric(text);
    }

    public static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    public static int strToIntDef(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static double strToDoubleDef(String text, double def) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    /** Part of text from the 1-based position start, at most len characters; empty when start lies outside. */
    public static String copy(String text, int start, int len) {
        if (text == null || start < 1 || start > text.length() || len <= 0)
            return "";
        return text.substring(start - 1, Math.min(text.length(), start - 1 + len));
    }

    /** Rounds half up; scale -2 keeps two decimals, 2 rounds to hundreds. */
    public static double roundTo(double value, int scale) {
        return new BigDecimal(Double.toString(value)).setScale(-scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static String newGuid() {
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    public static String getNumRandom(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    public static String getStrRandom(int len) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}
