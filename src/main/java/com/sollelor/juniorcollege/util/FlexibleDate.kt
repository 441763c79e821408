/*
 * Formats dates for display as dd/MM/yyyy.
 */
package com.sollelor.juniorcollege.util

import java.time.LocalDate
import java.time.format.DateTimeFormatter.ofPattern

object FlexibleDate {
    fun todayDisplay(): String = LocalDate.now().format(ofPattern("dd/MM/yyyy"))

    // yyyy-MM-dd, dd-MM-yyyy or dd/MM/yyyy as dd/MM/yyyy; anything else, blank too, stays.
    fun toDisplay(stored: String) = listOf("yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy").firstNotNullOfOrNull {
        // The patterns are tried in order. For example, 04-03-2008 fails yyyy-MM-dd, then parses
        // as dd-MM-yyyy and gives 04/03/2008.
        runCatching { LocalDate.parse(stored, ofPattern(it)).format(ofPattern("dd/MM/yyyy")) }.getOrNull()
    } ?: stored
}
