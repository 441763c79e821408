/*
 * Posts one certificate as JSON to the server's certificates endpoint on the IO dispatcher. It
 * returns the number the server assigned, read from the first row of the JSON array the server
 * sends back.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.util.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.*
import java.net.*

class SyncRepository {
    // Enters a certificate in the server's register; its number, or it throws.
    suspend fun issueCertificate(type: String, remoteId: String?, studentName: String, admissionNo: String, classStr: String,
                                 purpose: String, issuedBy: String) = withContext(Dispatchers.IO) {
        // ServerConfig.url is read on every call, so a changed server.url property takes effect at
        // once.
        val conn = URL("${ServerConfig.url}/rest/v1/certificates").openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Prefer", "return=representation")
        conn.outputStream.write(JSONObject(mapOf("type" to type, "student_remote_id" to remoteId, "student_name" to studentName,
            "admission_no" to admissionNo, "class" to classStr, "purpose" to purpose, "issued_by" to issuedBy)).toString().toByteArray())
        // A status of 300 or more throws IllegalStateException. A failure to connect throws an
        // IOException before this line.
        check(conn.responseCode < 300) { "The register answered ${conn.responseCode}" }
        JSONArray(conn.inputStream.reader().readText()).getJSONObject(0)["certificate_no"].toString()
    }
}
