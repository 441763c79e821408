/*
 * Builds each letter's title and body text; said() supplies the optional sentences.
 */
package com.sollelor.juniorcollege.util

// The office's letters to parents; a blank purpose, message or note leaves its sentence out.
object Letters {
    data class Letter(val title: String, val body: String)

    /**
     * A blank value gives "". Otherwise the sentence follows one space: said("fees", "Regarding:
     * fees.") gives " Regarding: fees.".
     */
    private fun said(value: String, sentence: String = value) = if (value.isBlank()) "" else " $sentence"

    /**
     * The purpose sentence always comes last, after the body.
     */
    private fun letter(title: String, body: String, purpose: String) = Letter(title, body + said(purpose, "Regarding: $purpose."))

    /**
     * %.0f rounds to whole rupees, so a due of 1499.6 prints as "Rs 1500".
     */
    fun feeReminder(collegeName: String, studentName: String, who: String, classStr: String, due: Double, purpose: String) =
        letter("Fee Reminder", "Rs ${"%.0f".format(due)} is due to $collegeName from $who, of $classStr. Kindly pay it for $studentName.", purpose)

    fun attendanceWarning(collegeName: String, studentName: String, who: String, classStr: String, pct: Int, present: Int, total: Int, purpose: String) =
        letter("Attendance Warning", "$who, of $classStr, attended $collegeName $pct% ($present of $total days). $studentName must attend regularly.", purpose)

    fun parentLetter(collegeName: String, studentName: String, who: String, classStr: String, message: String, purpose: String) =
        letter("Parent Letter", "About $who, of $classStr:${said(message)} Please meet the Principal of $collegeName about $studentName.", purpose)

    /**
     * A blank dateOfAdmission ends the sentence right after the session: "…for the session
     * 2026-27."
     */
    fun admissionConfirmation(who: String, classStr: String, session: String, dateOfAdmission: String, note: String) = Letter("Admission Confirmation",
        "$who, is admitted to $classStr for the session $session${said(dateOfAdmission, "on $dateOfAdmission")}.${said(note)}")
}
