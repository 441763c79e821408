/*
 * Shares a PDF Uri through the chooser, with the subject PDF.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.net.Uri

object PdfExporter {
    fun sharePdf(context: Context, uri: Uri) = ExamAttendanceSheet.share(context, uri, "application/pdf", "PDF")
}
