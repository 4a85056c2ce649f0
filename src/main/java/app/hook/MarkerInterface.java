package app.hook;

/**
 * Declares no methods, so implementing it adds only a type.
 */
public interface MarkerInterface {
}
