/*
 * A HookStateException subtype that carries only a message string.
 */
package app.hook

class TextException(s: String) : HookStateException(s)
