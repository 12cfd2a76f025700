package sg.com.gartetec.mtcs.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility to assist with validating various data.
 */
public class ValidateUtil {
    /**
     * Allows letters, digits, "/", ":", "(", ")" and "-"; a "-" at the end of the class is
     * literal. The * quantifier lets an empty string match. For example, "WO-12/3" matches, but
     * "WO 12" fails on the space.
     */
    public static final String PATTERN_WORK_ORDER_NUMBER = "^[a-zA-Z0-9\\/:()-]*$";

    /**
     * Check if a string is empty or null.
     * @param data String to check.
     * @return True if string is empty or null.
     */
    public static boolean isEmptyOrNull(String data) {
        return data == null || data.isEmpty();
    }

    /**
     * Check if a list is empty or null.
     * @param data List to check.
     * @return True if list is empty or null.
     */
    public static <T> boolean isEmptyOrNull(List<T> data) {
        return data == null || data.isEmpty();
    }

    /**
     * Check if an integer is not selected or null. An integer that is not
     * selected from a drop-down will have an ID of -1.
     * @param data Integer to check.
     * @return True if Integer is equal to -1 or null.
     */
    public static boolean isNotSelectedOrNull(Integer data) {
        return data == null || data == -1;
    }

    /**
     * Check if a float is not selected or null. A float that is not
     * selected from a drop-down will have an ID of -1.
     * @param data Float to check.
     * @return True if Float is equal to -1 or null.
     */
    public static boolean isNotSelectedOrNull(Float data) {
        // The value is compared as -1.0f. NaN never equals -1, so it counts as selected.
        return data == null || data == -1;
    }


    /**
     * Check if a byte is not selected or null. A byte that is not
     * selected from a drop-down will have an ID of -1.
     * @param data Byte to check.
     * @return True if Byte is equal to -1 or null.
     */
    public static boolean isNotSelectedOrNull(Byte data) {
        return data == null || data == -1;
    }

    /**
     * Check if an Integer is more than or equals to zero.
     * @param data Integer to check.
     * @return True if Integer is more than or equals to zero.
     */
    public static boolean isMoreThanOrEqualsToZero(Integer data) {
        return data != null && data >= 0;
    }

    /**
     * Check if a Double is more than or equals to zero.
     * @param data Double to check.
     * @return True if Double is more than or equals to zero.
     */
    public static boolean isMoreThanOrEqualsToZero(Double data) {
        // Written as !(data < 0), this lets NaN and -0.0 pass as well as positive values.
        return data != null && !(data < 0);
    }

    /**
     * Check if a Float is more than or equals to zero.
     * @param data Float to check.
     * @return True if Float is more than or equals to zero.
     */
    public static boolean isMoreThanOrEqualsToZero(Float data) {
        return data != null && !(data < 0);
    }

    /**
     * Check if input matches regular expression pattern.
     * @param input String to check.
     * @param pattern Pattern to check.
     * @return True if input matches pattern, false otherwise.
     */
    public static boolean isMatch(String input, String pattern) {
        boolean result = false;
        try {
            // The pattern is compiled again on every call.
            Pattern patt = Pattern.compile(pattern);
            Matcher matcher = patt.matcher(input);
            // matches() requires the whole input to match. An invalid pattern or a null input
            // throws a RuntimeException, and the result then stays false.
            result = matcher.matches();
        } catch(RuntimeException e) {
            // Automatically mark as false.
        }

        return result;
    }

}
