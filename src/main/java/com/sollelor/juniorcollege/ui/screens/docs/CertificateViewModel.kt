/*
 * Builds one certificate or letter for a single student and hands the file to the platform share
 * flow. On creation it loads the student's name into studentName. A call to generate collects the
 * student, college and master lists, then builds a title and body text, either from a Letters
 * template or from the certificate wording here. For certificates only, it tries to enter the
 * certificate in the register through the sync repository, renders the text on the IO dispatcher
 * as Word, JPG or PDF, and shares the result. busy and message are observed state that generate
 * sets, and clearMessage resets message after the UI has shown it.
 */
package com.sollelor.juniorcollege.ui.screens.docs

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.FeeRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.data.repository.SyncRepository
import com.sollelor.juniorcollege.util.AcademicSession
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.ExamAttendanceSheet
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.Letters
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Certificates (+ other letters) for a student, styled on the college's
// letterhead — PDF / Word / JPG.
class CertificateViewModel(
    private val studentRepository: StudentRepository,
    private val masterRepository: MasterRepository,
    private val feeRepository: FeeRepository,
    private val syncRepository: SyncRepository,
    private val sessionManager: SessionManager,
    private val studentId: Long,
    // Needed for Attendance-Warning letters (attendance %).
    private val attendanceRepository: AttendanceRepository?
) : ViewModel() {

    /**
     * Stays empty until the init load finishes, and stays empty if no student has this id.
     */
    val studentName = MutableStateFlow("")
    /**
     * True for the whole of a generate run. Every exit path sets it back to false.
     */
    val busy = MutableStateFlow(false)
    val message = MutableStateFlow<String?>(null)

    init {
        // Runs on viewModelScope, so it is cancelled when the view model is cleared.
        viewModelScope.launch { studentName.value = studentRepository.getById(studentId)?.studentName ?: "" }
    }

    fun clearMessage() { message.value = null }

    // Generate one document — a certificate or a letter (fee reminder, attendance
    // warning, parent letter, admission confirmation). The photo only applies to
    // certificates.
    fun generate(
        context: Context,
        type: String,
        purpose: String,
        letterhead: Boolean,
        format: String,            // PDF | Word | JPG
        withPhoto: Boolean
    ) {
        viewModelScope.launch {
            // Set before the first suspend call, which is why the not-found return below must
            // clear it itself.
            busy.value = true
            val student = studentRepository.getById(studentId)
            if (student == null) { busy.value = false; message.value = "Student not found"; return@launch }

            // first() takes a single snapshot of each flow instead of collecting updates. college
            // can be null, so every later use has a fallback.
            val college = masterRepository.collegeDetails().first()
            // The id-to-name maps turn a lookup miss into null, which becomes "-" for the class
            // and "" for the stream.
            val className = masterRepository.classes().first().associate { it.id to it.name }
            val streamName = masterRepository.allStreams().first().associate { it.id to it.name }
            val yearLabel = masterRepository.academicYears().first().associate { it.id to it.label }

            // Any gender other than FEMALE gets the male forms. "him" is the object pronoun used
            // in the fee clearance text.
            val her = if (student.gender == Gender.FEMALE) "her" else "his"
            // Object pronoun, so a male student gets "him", while the possessive above gives
            // "his".
            val him = if (student.gender == Gender.FEMALE) "her" else "him"
            val She = if (student.gender == Gender.FEMALE) "She" else "He"
            val Her = if (student.gender == Gender.FEMALE) "Her" else "His"
            val sof = if (student.gender == Gender.FEMALE) "D/o" else "S/o"
            val cls = className[student.classId] ?: "-"
            val stream = student.streamId?.let { streamName[it] } ?: ""
            // The year label falls back to "-" when the student has no year id or the id is not in
            // the list.
            val ay = AcademicSession.forStudent(student.academicYearId?.let { yearLabel[it] } ?: "-", cls)
            val today = FlexibleDate.todayDisplay()
            // Takes the text before the first comma of the college address, so "Springfield,
            // Example State" gives "Springfield". A blank or missing address also yields
            // "Springfield".
            val taluk = college?.address?.substringBefore(",")?.trim()?.takeIf { it.isNotBlank() } ?: "Springfield"

            // A blank address or the literal text "null" in any case is dropped. Trailing dots and
            // commas are trimmed, so "12 Main St.," becomes ", resident of 12 Main St".
            val address = student.address.trim()
                .takeIf { it.isNotBlank() && !it.equals("null", true) }
                ?.let { ", resident of ${it.trimEnd('.', ',')}" } ?: ""
            val collegeName = college?.name ?: "Example Institute"
            // Blank father name and roll number print as "-" so the sentence never has gaps.
            val who = "${student.studentName}, ${sof} ${student.fatherName.ifBlank { "-" }}, bearing Admission No ${student.admissionNo} and Roll No ${student.rollNo.ifBlank { "-" }}"
            // Empty when no purpose is given, so the body simply ends after the main sentence.
            val forThe = if (purpose.isNotBlank()) " This certificate is issued for the purpose of $purpose." else ""
            // For class "XI" and stream "Science" this gives "XI (Science)". With no stream, trim
            // removes the trailing space and leaves "XI".
            val classStr = "$cls ${if (stream.isNotBlank()) "($stream) " else ""}".trim()

            // Letters come from their own template (no register entry);
            // certificates are also entered in the Certificate Register.
            val letter: Letters.Letter? = when (type) {
                "Fee Reminder" -> {
                    val fee = feeRepository.getFee(studentId)
                    // Amount due is total course fee plus dues minus paid, floored at zero. For
                    // example, 20000 + 1000 - 15000 = 6000, and an overpayment shows 0. A missing
                    // fee record counts as 0.
                    val due = ((fee?.totalCourseFee ?: 0.0) + (fee?.dues ?: 0.0) - feeRepository.paidTotal(studentId).toDouble()).coerceAtLeast(0.0)
                    Letters.feeReminder(collegeName, student.studentName, who, classStr, due, purpose)
                }
                "Attendance Warning" -> {
                    // With no attendance repository or no row for this student, st is null and the
                    // counts fall to 0 of 0.
                    val st = attendanceRepository?.observeAggregateByStudent()?.first()?.find { it.studentId == studentId }
                    val total = st?.total ?: 0
                    val present = st?.present ?: 0
                    // Rounded percentage, so 45 present of 60 gives 75. A total of 0 yields 0 and
                    // avoids a division by zero.
                    val pct = if (total > 0) Math.round(present * 100.0 / total).toInt() else 0
                    Letters.attendanceWarning(collegeName, student.studentName, who, classStr, pct, present, total, purpose)
                }
                "Parent Letter" -> Letters.parentLetter(collegeName, student.studentName, who, classStr, "", purpose)
                "Admission Confirmation" -> Letters.admissionConfirmation(who, classStr, ay, FlexibleDate.toDisplay(student.dateOfJoining), "")
                else -> null
            }
            // Any type without a letter template is titled "<type> Certificate", for example
            // "Character Certificate".
            val title = letter?.title ?: "$type Certificate"
            // The final else covers every type not listed here, including the bonafide wording.
            // Only Study and that default include the resident address.
            val body = letter?.body ?: when (type) {
                "Character" -> "This is to certify that $who, was a bonafide student of this college in $classStr during the academic year $ay. During ${her} stay in the college ${her} character and moral conduct were found to be GOOD. $She has not been found involved in any act of indiscipline.$forThe"
                "Conduct" -> "This is to certify that $who, was a student of this college in $classStr during the academic year $ay. To the best of our knowledge and belief, ${her} conduct and character during the said period was found to be GOOD.$forThe"
                "Study" -> "This is to certify that $who$address, has been studying / studied in $classStr of this college during the academic year $ay. As per our records ${her} date of birth is ${FlexibleDate.toDisplay(student.dob).ifBlank { "-" }}.$forThe"
                "College Leaving" -> "This is to certify that $who, was a student of this college in $classStr during the academic year $ay. As per our records ${her} date of birth is ${FlexibleDate.toDisplay(student.dob).ifBlank { "-" }}${if (student.dateOfJoining.isNotBlank()) " and ${her} date of admission was ${FlexibleDate.toDisplay(student.dateOfJoining)}" else ""}. $She has left the college on $today. ${Her} conduct and character during ${her} stay were found to be GOOD.${if (purpose.isNotBlank()) " Reason for leaving: $purpose." else ""}"
                "Fee Clearance" -> {
                    val fee = feeRepository.getFee(studentId)
                    // Unlike the reminder's due amount, this balance is not floored. Zero or
                    // negative means fully cleared.
                    val balance = (fee?.totalCourseFee ?: 0.0) + (fee?.dues ?: 0.0) - feeRepository.paidTotal(studentId).toDouble()
                    val status = if (balance <= 0.0) "has cleared all the fees and dues payable to this college as on $today. No amount is outstanding against $him."
                    else "has an outstanding balance of Rs ${"%.0f".format(balance)} payable to this college as on $today."
                    "This is to certify that $who, of $classStr (academic year $ay), $status$forThe"
                }
                else -> "This is to certify that $who${address}, is a bonafide student of this college studying in $classStr during the academic year $ay. As per our records ${her} date of birth is ${FlexibleDate.toDisplay(student.dob).ifBlank { "-" }}.$forThe"
            }

            // Certificates are entered in the register (best-effort); letters are not.
            val certificateNo = if (letter != null) null else try {
                // Any exception gives a null number, and the document is still made. The final
                // message then says the entry was not made. A null user name is sent as "".
                syncRepository.issueCertificate(type, student.remoteId, student.studentName, student.admissionNo,
                    classStr, purpose, sessionManager.userName.first() ?: "")
            } catch (e: Exception) { null }

            // A photo is attached only to certificates, and only when the stored uri is non-blank.
            val photo = if (withPhoto && letter == null) student.photoUri?.takeIf { it.isNotBlank() } else null

            // File writing runs off the main thread. A null uri is the failure signal checked
            // below.
            val uri = withContext(Dispatchers.IO) {
                // Any format other than "Word" or "JPG" renders a PDF.
                val render = { print: DocPdf.CertificatePrint ->
                    when (format) {
                        "Word" -> DocPdf.writeWord(context, print)
                        "JPG" -> DocPdf.writeJpg(context, print)
                        else -> DocPdf.writePdf(context, print)
                    }
                }
                // The uppercase fallback name here differs from collegeName, which the letter and
                // certificate text use.
                render(DocPdf.CertificatePrint(
                    college?.name ?: "EXAMPLE INSTITUTE",
                    college?.address ?: "Springfield, Example State",
                    title, body, taluk, today, letterhead, photo))
            }
            // Cleared before sharing, whether or not a file was produced.
            busy.value = false
            if (uri != null) {
                // Each branch passes the MIME type that matches how the file was rendered. PDF
                // goes through PdfExporter instead.
                when (format) {
                    "Word" -> ExamAttendanceSheet.share(context, uri,
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "$title — ${student.studentName}")
                    "JPG" -> ExamAttendanceSheet.share(context, uri, "image/jpeg", "$title — ${student.studentName}")
                    else -> PdfExporter.sharePdf(context, uri)
                }
                // Letters report their own title. A certificate reports its register number when
                // one came back, and otherwise says it was not registered.
                message.value = when {
                    letter != null -> "${letter.title} made"
                    certificateNo != null -> "$type certificate generated — entered in the register as $certificateNo"
                    else -> "$type certificate generated (not entered in the register — no internet)"
                }
            } else message.value = "Could not make the $format file"
        }
    }

}
