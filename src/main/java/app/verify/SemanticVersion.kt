/*
 * Parses, orders and prints versions of the form major.minor.patch with an optional "-description"
 * suffix. parse returns null for null, blank or non-matching input. Ordering, equality and hashing
 * use only the three numbers, so two versions that differ only in their description are equal.
 */
package app.verify

import java.math.BigInteger
import java.util.regex.Pattern

class SemanticVersion(val major: Int, val minor: Int, val patch: Int, val description: String) :
    Comparable<SemanticVersion> {
    companion object {
        val ZERO = SemanticVersion(0, 0, 0, "")
        val MINOR = SemanticVersion(0, 1, 0, "")
        val MAJOR = SemanticVersion(1, 0, 0, "")
        val DEFAULT = MAJOR
        fun parse(versionString: String?): SemanticVersion? {
            versionString ?: return null
            if (versionString.isBlank()) {
                return null
            }

            // Minor and patch are required, so "1.2" does not match; "1.2.3-beta" gives the
            // description "beta".
            val pattern = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?")
            val matcher = pattern.matcher(versionString)

            return if (matcher.matches()) {
                val major = matcher.group(1)?.toInt() ?: return null
                val minor = matcher.group(2)?.toInt() ?: return null
                val patch = matcher.group(3)?.toInt() ?: return null
                val description = matcher.group(4) ?: ""
                SemanticVersion(major, minor, patch, description)
            } else null
        }
    }

    /**
     * Each part takes its own 32-bit slot, so 1.2.3 becomes (1 shl 64) or (2 shl 32) or 3, and
     * major outranks minor, which outranks patch.
     */
    val bigInteger: BigInteger by lazy {
        BigInteger.valueOf(major.toLong()).shiftLeft(32).or(
            BigInteger.valueOf(minor.toLong())
        ).shiftLeft(32).or(BigInteger.valueOf(patch.toLong()))
    }

    infix fun compareVersions(otherSemanticVersion: SemanticVersion): Int {
        return bigInteger.compareTo(otherSemanticVersion.bigInteger)
    }

    override fun compareTo(other: SemanticVersion): Int {
        return compareVersions(other)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SemanticVersion) return false
        return major == other.major && minor == other.minor && patch == other.patch
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }

    override fun toString(): String {
        // The suffix is added back only when the description is not blank, so parsed strings such
        // as "1.2.3-beta" print the same way.
        return "${major}.${minor}.${patch}${if (description.isNotBlank()) "-$description" else ""}"
    }
}
