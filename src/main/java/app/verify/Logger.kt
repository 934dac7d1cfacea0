/*
 * A single-method interface that takes a tag and a message; being a fun interface, a lambda can
 * supply it.
 */
package app.verify

fun interface Logger {
    fun log(tag: String, message: String)
}
