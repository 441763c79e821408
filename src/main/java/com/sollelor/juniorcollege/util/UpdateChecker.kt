/*
 * Fetches a JSON metadata file from the configured server to learn whether a newer build exists
 * and which minimum version sync needs, then downloads that build's APK into the cache and builds
 * an intent that hands it to the system installer. The calls go in order: check, then download
 * with the returned AppUpdate, then installIntent with the returned Uri. Each network, parse or
 * file failure yields null instead of throwing. A download whose package name or signing
 * certificates differ from the running app is deleted.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object UpdateChecker {
    val META_URL get() = ServerConfig.url + "/storage/v1/object/public/student-photos/apk/latest.json"

    /** Returns an update description if a newer build is published, else null. */
    suspend fun check(): AppUpdate? = withContext(Dispatchers.IO) {
        try {
            val o = JSONObject(URL(META_URL).readText())
            val code = o.optInt("code", 0)
            // A missing or non-numeric code reads as 0, so it, like any code up to 9, means no
            // update.
            if (code <= 9) null
            else AppUpdate(code, o.optString("name", code.toString()), o.optString("url", ""), o.optString("notes", ""))
        } catch (_: Exception) { null }
    }

    /** The lowest versionCode that still speaks the current sync format, else null. */
    suspend fun minCodeForSync(): Int? = withContext(Dispatchers.IO) {
        try {
            val v = JSONObject(URL(META_URL).readText()).optInt("min_code_for_sync", -1)
            // A missing key reads as -1, so zero or negative values also give null.
            if (v > 0) v else null
        } catch (_: Exception) { null }
    }

    /** Downloads the APK (following redirects) and returns its Uri, or null. */
    suspend fun download(context: Context, update: AppUpdate): Uri? = withContext(Dispatchers.IO) {
        try {
            // The fixed name means each download overwrites the previous one.
            val dest = File(context.cacheDir, "update.apk")
            val conn = (URL(update.url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true; connectTimeout = 10_000; readTimeout = 60_000
            }
            conn.inputStream.use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
            if (!isSignedLikeThisApp(context, dest)) {
                dest.delete()
                return@withContext null
            }
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", dest)
        } catch (_: Exception) { null }
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(context: Context, apk: File): Boolean {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != context.packageName) return false
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val archived = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        val current = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        // Both sets must be non-empty and equal, so an extra, missing or different signer rejects
        // the file.
        return archived.isNotEmpty() && archived == current
    }

    fun installIntent(uri: Uri): Intent =
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content Uri.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
}
