/*
 * Opens college.db at schema version 1 and creates every table from one script the first time it
 * opens. Its query helper runs a read off the main thread and maps each cursor row through the
 * caller's lambda into a list.
 */
package com.sollelor.juniorcollege.data.local

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppDatabase(context: Context) : SQLiteOpenHelper(context, "college.db", null, 1) {

    /**
     * execSQL runs only one statement per call, so the script is split at each semicolon. The last
     * statement has no semicolon, so no trailing piece is left after it.
     */
    override fun onCreate(db: SQLiteDatabase) = """
CREATE TABLE students (id INTEGER PRIMARY KEY, student_name TEXT NOT NULL, father_name TEXT NOT NULL, gender TEXT NOT NULL,
 admission_no TEXT NOT NULL DEFAULT '', roll_no TEXT NOT NULL DEFAULT '', class_id INTEGER NOT NULL, stream_id INTEGER, academic_year_id INTEGER,
 address TEXT NOT NULL DEFAULT '', dob TEXT NOT NULL DEFAULT '', date_of_joining TEXT NOT NULL DEFAULT '', remote_id TEXT, photo_uri TEXT);
CREATE TABLE college_details (id INTEGER PRIMARY KEY, name TEXT NOT NULL, address TEXT NOT NULL);
CREATE TABLE classes (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE streams (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE academic_years (id INTEGER PRIMARY KEY, label TEXT NOT NULL);
CREATE TABLE fees (student_id INTEGER PRIMARY KEY, total_course_fee REAL NOT NULL, dues REAL NOT NULL);
CREATE TABLE payments (id INTEGER PRIMARY KEY, student_id INTEGER, amount REAL);
CREATE TABLE attendance (student_id INTEGER, day TEXT, present INTEGER, PRIMARY KEY (student_id, day))
""".split(";").forEach { db.execSQL(it) }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // One query, its values as parameters, off the main thread.
    suspend fun <T> query(sql: String, vararg args: Any, row: (Cursor) -> T) = withContext(Dispatchers.IO) {
        // Each argument is bound as its string form, so 1L becomes "1". The INTEGER affinity of
        // the compared column still lets WHERE id = ? match. use closes the cursor, and a query
        // with no rows gives an empty list.
        readableDatabase.rawQuery(sql, args.map { "$it" }.toTypedArray()).use { c -> buildList { while (c.moveToNext()) add(row(c)) } }
    }
}
