// Stand-in for androidx.window.core.WindowStrictModeException of the Jetpack WindowManager library.
package androidx.window.core

class WindowStrictModeException(message: String) : Exception(message)
