/*
 * Checks that SemanticVersion parses major, minor, patch and an optional description after a
 * hyphen, and prints back in the same form. Also checks how versions are ordered and when they
 * count as equal.
 */
package app.verify

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SemanticVersionTest {
    @Test
    fun parse() {
        val version = SemanticVersion.parse("1.2.3-beta.1")!!
        assertEquals(listOf(1, 2, 3), listOf(version.major, version.minor, version.patch))
        assertEquals("beta.1", version.description)
        assertEquals("1.2.3-beta.1", version.toString())
        assertEquals("4.5.6", SemanticVersion.parse("4.5.6").toString())
        // Fewer than three numbers, blank text and null all give null rather than throwing.
        assertNull(SemanticVersion.parse("1.2"))
        assertNull(SemanticVersion.parse(" "))
        assertNull(SemanticVersion.parse(null))
    }

    @Test
    fun orderAndEquality() {
        // The versions are listed highest first, so sorting must reverse them. 1.10.0 above 1.2.10
        // shows that parts compare as numbers, not text.
        val versions = listOf("2.0.0", "1.10.0", "1.2.10", "1.2.9", "0.0.1").map { SemanticVersion.parse(it)!! }
        assertEquals(versions.reversed(), versions.sorted())
        assertTrue(SemanticVersion.MAJOR > SemanticVersion.MINOR)
        // The description takes no part in equality or the hash code.
        assertEquals(SemanticVersion.parse("1.2.3"), SemanticVersion.parse("1.2.3-beta"))
        assertEquals(SemanticVersion.parse("1.2.3").hashCode(), SemanticVersion.parse("1.2.3-beta").hashCode())
        assertNotEquals(SemanticVersion.parse("1.2.3"), SemanticVersion.parse("1.2.4"))
    }
}
