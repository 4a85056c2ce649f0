package app.hook;

/**
 * The private constructor blocks instantiation, and no members are declared.
 */
public final class UtilityHolder {
    private UtilityHolder() {
    }
}
