/*
 * Robolectric tests for the certificates screen, the exports and the date and session helpers.
 * They run against a CollegeServer on a loopback port, which records certificates and serves files
 * from the storage folder. The tests read back the shared file's bytes to check its text, format
 * markers and register entries.
 */
package com.sollelor.juniorcollege

import android.content.Intent
import android.content.pm.*
import android.graphics.Bitmap
import android.os.Looper.getMainLooper
import android.widget.TextView
import androidx.core.content.FileProvider
import com.sollelor.juniorcollege.data.local.AppDatabase
import com.sollelor.juniorcollege.util.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.CollegeServer
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = app.getDir("storage", 0)
    private val server = CollegeServer(storage)

    /**
     * JUnit makes a new instance for each test, so every test seeds its own rows and starts its
     * own server.
     */
    init {
        // FileProvider keeps its roots statically, past a test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // ServerConfig reads this property on each request, so the app talks to the stub's port.
        System.setProperty("server.url", server.url)
        val photo = File(app.filesDir, "p.png").apply { outputStream().use { Bitmap.createBitmap(4, 5, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 0, it) } }
        AppDatabase(app).writableDatabase.run {
            // Student 1 has a fee of 20000 and paid 22000. Student 2 has 10000 and paid 8000 + 500
            // = 8500. These match the "Rs 0 is due" and the "Rs 1500" balance expected below.
            for (rows in listOf("college_details VALUES (1, 'Govt College', 'Rampur, State')", "classes VALUES (1, 'XI'), (2, 'XII')", "streams VALUES (1, 'Arts')",
                "academic_years VALUES (1, '2025-27')", "fees VALUES (1, 20000, 1000), (2, 10000, 0)", "payments VALUES (1, 1, 22000), (2, 2, 8000), (3, 2, 500)"))
                execSQL("INSERT INTO $rows")
            // Admission and roll numbers take their '' defaults, which show as "Roll No -". The
            // dob 04-03-2008 exercises FlexibleDate.
            execSQL("INSERT INTO students (id, student_name, father_name, gender, class_id, stream_id, academic_year_id, address, dob, photo_uri) VALUES" +
                " (1, 'Asha', 'Ravi', 'FEMALE', 2, 1, 1, 'null', '04-03-2008', ?), (2, 'Vikram', 'Mohan', 'MALE', 1, NULL, 1, '', '', NULL)", arrayOf("file://$photo"))
        }
    }

    @After fun stop() = server.close()

    private fun open(id: Long) = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("studentId", id)).setup().get()

    private fun MainActivity.message(): String {
        // Generation runs off the main thread, so this idles the main looper and sleeps 10 ms per
        // round, for up to 3000 rounds, until busy clears.
        for (i in 1..3000) { shadowOf(getMainLooper()).idle(); if (viewModel.busy.value) Thread.sleep(10) else break }
        return findViewById<TextView>(R.id.message)!!.text.toString()
    }

    // A document with a photo: its message, then the shared file as text, with a Word file's parts.
    private fun make(id: Long, type: String, format: String = "Word") = open(id).run {
        viewModel.generate(this, type, "", true, format, true)
        val message = message()
        // The started activity is the chooser; its EXTRA_INTENT is the ACTION_SEND whose stream
        // holds the file.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val bytes = app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.readBytes()
        val zip = ZipInputStream(bytes.inputStream())
        // ISO-8859-1 keeps every byte as one char, so markers such as %PDF and JFIF can be
        // searched. Input that is not a zip gives no entries.
        message + "\n" + String(bytes, Charsets.ISO_8859_1) + generateSequence { zip.nextEntry }.joinToString { zip.readBytes().decodeToString() }
    }

    private fun assertHas(text: String, vararg parts: String) = parts.forEach { assertTrue(it, it in text) }

    @Test fun screen() {
        assertEquals("Asha", open(1).title)
        open(99).run {
            val generate = findViewById<TextView>(R.id.generate)!!.apply { performClick() }
            // Student 99 has no row: the title is blank, the not-found message shows and generate
            // is enabled again.
            assertEquals(listOf("", "Student not found", true), listOf(title, message(), generate.isEnabled))
            findViewById<TextView>(R.id.message)!!.performClick()
            assertEquals("", message())
        }
    }

    @Test fun certificates() {
        // 2026-27 comes from AcademicSession for class XII, and the date of birth comes from
        // FlexibleDate. JFIF comes from the photo entry in the Word file.
        assertHas(make(1, "Bonafide"), "generated — entered in the register as 1", "Govt College", "BONAFIDE CERTIFICATE", "JFIF",
            "Asha, D/o Ravi", "Roll No -, is a bonafide", "XII (Arts) during the academic year 2026-27", "her date of birth is 04/03/2008")
        assertEquals("Bonafide Asha", server.register.single().run { "${get("type")} ${get("student_name")}" })
        assertHas(make(1, "Character", "PDF"), "register as 2\n%PDF")
        // These are the first two bytes of a JPEG, read as ISO-8859-1.
        assertHas(make(1, "Conduct", "JPG"), "register as 3\n\u00FF\u00D8")
        val letter = make(1, "Fee Reminder")
        // A letter carries no photo (no JFIF) and is not entered in the register, which stays at
        // 3.
        assertEquals(listOf(true, false, 3), listOf(letter.startsWith("Fee Reminder made\n") && "Rs 0 is due" in letter, "JFIF" in letter, server.register.size))
        // Once the server is stopped, issuing fails, but the certificate is still made and marked
        // as not entered.
        server.close()
        assertHas(make(2, "Fee Clearance"), "(not entered in the register — no internet)", "S/o Mohan",
            "of XI (academic year 2025-26), has an outstanding balance of Rs 1500 ")
        assertHas(make(1, "Fee Clearance"), "has cleared all the fees")
    }

    @Test fun datesAndSessions() = assertEquals(listOf("04/03/2008", "04/03/2008", "", "soon", "2026-27", "2025-26"),
        listOf("2008-03-04", "04/03/2008", "", "soon").map(FlexibleDate::toDisplay) + listOf("2025-2027", "2025-26").map { AcademicSession.forStudent(it, "XII") })

    @Test fun updates() = runBlocking {
        File(storage, "student-photos/apk").mkdirs()
        // Writes the latest.json that the stub serves, then returns check() paired with
        // minCodeForSync().
        suspend fun latest(json: String) = File(storage, "student-photos/apk/latest.json").writeText(json).let { UpdateChecker.check() to UpdateChecker.minCodeForSync() }
        assertEquals(null to null, latest("""{"code": 9}"""))
        assertEquals(AppUpdate(12, "1.2", "u", "n") to 8, latest("""{"code": 12, "name": "1.2", "url": "u", "notes": "n", "min_code_for_sync": 8}"""))
        val pm = shadowOf(app.packageManager)
        val apk = File(app.cacheDir, "update.apk")
        val update = AppUpdate(10, "", "${server.url}/storage/v1/object/public/app.apk", "").also { File(storage, "app.apk").writeText("apk") }
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("a1"))
        suspend fun download(pkg: String, signature: String): android.net.Uri? {
            pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = pkg; signatures = arrayOf(Signature(signature)) })
            return UpdateChecker.download(app, update)
        }
        // An archive with another signature or another package gives null and leaves no update.apk
        // behind.
        assertEquals(listOf(null, null, false), listOf(download(app.packageName, "b2"), download("org.other", "a1"), apk.exists()))
        val install = UpdateChecker.installIntent(download(app.packageName, "a1")!!)
        assertEquals(listOf("content", "application/vnd.android.package-archive", Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            listOf(install.data!!.scheme, install.type, install.flags))
    }
}
