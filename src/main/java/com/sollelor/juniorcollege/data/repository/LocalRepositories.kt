/*
 * Reads the local tables through AppDatabase.query. The suspend functions return one student, one
 * fee or one paid sum. Each flow function runs its query once per collection, emits the result and
 * then completes.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.AppDatabase
import com.sollelor.juniorcollege.data.local.entity.*
import kotlinx.coroutines.flow.flow

class StudentRepository(private val db: AppDatabase) {
    /**
     * Cursor indexes follow the order of the SELECT's columns. isNull turns a NULL stream or year
     * id into null instead of getLong's number. An unknown id gives null.
     */
    suspend fun getById(id: Long) = db.query("SELECT student_name, father_name, gender, admission_no, roll_no, class_id, stream_id, academic_year_id," +
        " address, dob, date_of_joining, remote_id, photo_uri FROM students WHERE id = ?", id) { c ->
        Student(c.getString(0), c.getString(1), Gender.valueOf(c.getString(2)), c.getString(3), c.getString(4), c.getLong(5),
            c.getLong(6).takeUnless { c.isNull(6) }, c.getLong(7).takeUnless { c.isNull(7) }, c.getString(8), c.getString(9), c.getString(10),
            c.getString(11), c.getString(12))
    }.firstOrNull()
}

class MasterRepository(private val db: AppDatabase) {
    fun collegeDetails() = flow { emit(db.query("SELECT name, address FROM college_details") { CollegeDetails(it.getString(0), it.getString(1)) }.firstOrNull()) }
    fun classes() = named("classes")
    fun allStreams() = named("streams")
    fun academicYears() = flow { emit(db.query("SELECT id, label FROM academic_years") { AcademicYear(it.getLong(0), it.getString(1)) }) }
    /**
     * The table name is written into the SQL text, because a bound parameter can't stand for a
     * table.
     */
    private fun named(table: String) = flow { emit(db.query("SELECT id, name FROM $table") { Named(it.getLong(0), it.getString(1)) }) }
}

class FeeRepository(private val db: AppDatabase) {
    suspend fun getFee(studentId: Long) =
        db.query("SELECT total_course_fee, dues FROM fees WHERE student_id = ?", studentId) { Fee(it.getDouble(0), it.getDouble(1)) }.firstOrNull()

    /**
     * TOTAL always returns one row and gives 0.0 when there are no payments, so index [0] exists.
     * For the test's student 2 it gives 8000 + 500 = 8500.
     */
    suspend fun paidTotal(studentId: Long) = db.query("SELECT TOTAL(amount) FROM payments WHERE student_id = ?", studentId) { it.getDouble(0) }[0]
}

class AttendanceRepository(private val db: AppDatabase) {
    /**
     * A student with no attendance rows does not appear in the list; present is the sum of the
     * present column.
     */
    fun observeAggregateByStudent() = flow {
        emit(db.query("SELECT student_id, COUNT(*), SUM(present) FROM attendance GROUP BY student_id") { AttendanceAggregate(it.getLong(0), it.getInt(1), it.getInt(2)) })
    }
}
