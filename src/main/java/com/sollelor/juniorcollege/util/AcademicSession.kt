/*
 * Turns a batch label into the session that a given class prints.
 */
package com.sollelor.juniorcollege.util

object AcademicSession {
    // A two-year batch (2025-27, 2025-2027) prints its second year (2026-27) for XII, else its first; other labels stay.
    fun forStudent(yearLabel: String, className: String): String {
        val (from, to) = Regex("""(\d{4})-(\d\d|\d{4})""").matchEntire(yearLabel)?.destructured ?: return yearLabel
        if (!"${from.toInt() + 2}".endsWith(to)) return yearLabel
        val year = from.toInt() + if (className == "XII") 1 else 0
        // For 2025-27 and class XII: 2025 + 2 = 2027 ends with 27, so year is 2026, and 2027 % 100
        // = 27 gives "2026-27".
        return "$year-%02d".format((year + 1) % 100)
    }
}
