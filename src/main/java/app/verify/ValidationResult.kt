/*
 * Each onCondition call returns the next result, so conditions run in the order written, and
 * verify ends the chain. composeMessage joins a failure message with its value, as in "must be
 * even (value: 3)".
 */
package app.verify

/**
 * A value checked by a chain of conditions: `result.onCondition("message") { condition }`.
 */
abstract class ValidationResult {
    abstract val value: Any
    abstract val verificationMode: VerificationMode

    /**
     * Returns the value when every condition held; otherwise acts as [verificationMode] says.
     */
    abstract fun verify(): Any?

    abstract fun onCondition(message: String, condition: (value: Any) -> Boolean): ValidationResult

    protected fun composeMessage(value: Any, message: String): String =
        "$message (value: $value)"
}
