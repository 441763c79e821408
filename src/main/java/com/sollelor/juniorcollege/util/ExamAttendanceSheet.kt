/*
 * Opens a share chooser for one content Uri and grants the chosen app read access.
 * FLAG_ACTIVITY_NEW_TASK lets any Context start it, not only an Activity.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object ExamAttendanceSheet {
    fun share(context: Context, uri: Uri, mime: String, subject: String) = context.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, subject)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
