package app.hook;

/**
 * Array helpers for the reflection wrappers.
 */
public class ArrayUtil {
    /**
     * A copy of the given int array for a framework field, so the caller's array and the stored one
     * stay apart; null stays null.
     */
    public static int[] convertIntArray(int[] values) {
        return values == null ? null : values.clone();
    }
}
