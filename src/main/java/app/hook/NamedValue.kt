/*
 * Declares a HookStateException subtype that carries only a message string.
 */
package app.hook

class NamedValue(s: String) : HookStateException(s)
