package app.verify

import androidx.window.core.WindowStrictModeException

/**
 * The result of a [ValidationResult] being false.
 */
class InvalidResult(
    override val value: Any,
    private val tag: String,
    private val message: String,
    private val logger: Logger,
    override val verificationMode: VerificationMode
) : ValidationResult() {

    /**
     * [WindowStrictModeException] constructed with [value] and [message]. The first two
     * frames of its stack trace are dropped.
     */
    private val error = WindowStrictModeException(composeMessage(value, message)).apply {
        stackTrace = stackTrace.drop(2).toTypedArray()
    }

    override fun verify(): Any? {
        when (verificationMode) {
            // The exception is built once, so repeated verify calls throw the same instance.
            VerificationMode.STRICT -> throw error
            VerificationMode.LOG -> logger.log(tag, composeMessage(value, message))
            VerificationMode.QUIET -> {
                // Do nothing
            }
        }
        // LOG and QUIET both return null rather than the value.
        return null
    }

    /**
     * Once invalid, later conditions are never evaluated and this failure is kept.
     */
    override fun onCondition(message: String, condition: (value: Any) -> Boolean) = this
}
