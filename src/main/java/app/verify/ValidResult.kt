/*
 * verify hands back the value unchanged; onCondition returns this same object on a pass, and on
 * the first failure returns an InvalidResult holding the message, tag, logger and mode.
 */
package app.verify

/**
 * A [ValidationResult] whose conditions have all held so far.
 */
class ValidResult(
    override val value: Any,
    private val tag: String,
    override val verificationMode: VerificationMode,
    private val logger: Logger
) : ValidationResult() {

    override fun verify(): Any = value

    override fun onCondition(message: String, condition: (value: Any) -> Boolean): ValidationResult =
        if (condition(value)) this else InvalidResult(value, tag, message, logger, verificationMode)
}
