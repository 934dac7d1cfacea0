/*
 * Chooses what verify does once a condition in the chain has failed.
 */
package app.verify

enum class VerificationMode {
    /** A failed condition throws. */
    STRICT,

    /** A failed condition is logged. */
    LOG,

    /** A failed condition is ignored. */
    QUIET
}
