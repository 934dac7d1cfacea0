/*
 * Runs a three-condition chain under each VerificationMode. It checks the value returned, the
 * error thrown, what is logged and how far the chain ran.
 */
package app.verify

import androidx.window.core.WindowStrictModeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class VerificationTest {
    private val logged = mutableListOf<String>()
    /**
     * Collects what LOG mode writes, as "tag: message".
     */
    private val logger = Logger { tag, message -> logged.add("$tag: $message") }
    private var laterConditionRan = false

    /**
     * The third condition only records that it ran, which shows whether a failure stopped the
     * conditions after it.
     */
    private fun check(value: Int, mode: VerificationMode) = ValidResult(value, "Check", mode, logger)
        .onCondition("must be positive") { (it as Int) > 0 }
        .onCondition("must be even") { (it as Int) % 2 == 0 }
        .onCondition("is never reached") { laterConditionRan = true; true }

    @Test
    fun passingChainGivesTheValue() {
        assertEquals(4, check(4, VerificationMode.STRICT).verify())
        assertTrue(laterConditionRan)
    }

    @Test
    fun failedChainActsAsItsModeSays() {
        val strict = check(3, VerificationMode.STRICT)
        val error = assertThrows(WindowStrictModeException::class.java) { strict.verify() }
        assertTrue(error.message!!.contains("must be even"))
        assertTrue(error.message!!.contains("3"))
        // A second verify throws the very same exception object, so the error is built once, not
        // on each call.
        assertSame(error, assertThrows(WindowStrictModeException::class.java) { strict.verify() })

        assertNull(check(-1, VerificationMode.LOG).verify())
        assertEquals(1, logged.size)
        assertTrue(logged[0].startsWith("Check: ") && logged[0].contains("must be positive"))

        // QUIET adds nothing to the log, which still holds only the LOG case's entry. Every chain
        // here failed before its third condition, so that condition never ran.
        assertNull(check(3, VerificationMode.QUIET).verify())
        assertEquals(1, logged.size)
        assertEquals(false, laterConditionRan)
    }
}
