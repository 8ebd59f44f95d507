package com.wm.util;

import com.zallador.util.IDataMap;

import java.util.regex.Pattern;

/**
 * Checks on input values, such as the fields of an admin form; each failed check throws a
 * ValidationException naming the field.
 */
public class ValidationsUtil {

    /** True for null or "". */
    public static boolean isNullOREmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static void validateForNullAndEmpty(String key, String value) throws ValidationException {
        if (isNullOREmpty(value)) {
            throw new ValidationException("Missing value for " + key + ".");
        }
    }

    public static void validateForLength(String key, String value, int maxLength) throws ValidationException {
        if (value != null && value.length() > maxLength) {
            throw new ValidationException("The value of " + key + " is longer than " + maxLength + " characters.");
        }
    }

    /**
     * Refuses a value in which the regular expression finds a match; charList shows the refused
     * characters to the user. Returns the value when it passes.
     */
    public static String validateForSpecialChars(String key, String value, String regex, String charList)
            throws ValidationException {
        if (value != null && Pattern.compile(regex).matcher(value).find()) {
            throw new ValidationException("The value of " + key
                    + " contains a character that is not allowed. Not allowed: " + charList);
        }
        return value;
    }

    /** The value of a required key, which must not be missing or empty. */
    public static String getString(IDataMap map, String key) throws ValidationException {
        String value = map.getAsString(key);
        validateForNullAndEmpty(key, value);
        return value;
    }

    /** The required integer value (an Integer or a numeric String) of key, within min..max. */
    public static int getIntegerInRange(IDataMap map, String key, int min, int max) throws ValidationException {
        String value = map.getAsString(key);
        if (value == null || value.trim().length() == 0) {
            throw new ValidationException("Missing value for " + key + ".");
        }
        return toIntegerInRange(key, value, min, max);
    }

    /**
     * The integer value (an Integer or a numeric String) of key, within min..max; dflt when the key
     * is missing or blank.
     */
    public static int getIntegerInRange(IDataMap map, String key, int min, int max, int dflt)
            throws ValidationException {
        String value = map.getAsString(key);
        if (value == null || value.trim().length() == 0) {
            return dflt;
        }
        return toIntegerInRange(key, value, min, max);
    }

    private static int toIntegerInRange(String key, String value, int min, int max) throws ValidationException {
        int i;
        try {
            i = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ValidationException("The value of " + key + " is not an integer: " + value);
        }
        if (i < min || i > max) {
            throw new ValidationException("The value of " + key + " must be between " + min + " and " + max
                    + ": " + i);
        }
        return i;
    }
}
