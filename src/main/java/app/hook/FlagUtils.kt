/*
 * True only when all bits of value are set: 6 hasFlag 2 is true, 6 hasFlag 3 is false.
 */
package app.hook

infix fun Int.hasFlag(value: Int): Boolean = this and value == value
