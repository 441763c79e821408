/*
 * Plain row types that the repositories build from cursors; Student's nullable ids mirror columns
 * that may hold NULL.
 */
package com.sollelor.juniorcollege.data.local.entity

/**
 * Stored in students.gender as the constant's name and read back with valueOf, so any other text
 * throws.
 */
enum class Gender { MALE, FEMALE, OTHER }

data class Student(
    val studentName: String, val fatherName: String, val gender: Gender, val admissionNo: String,
    val rollNo: String, val classId: Long, val streamId: Long?, val academicYearId: Long?, val address: String,
    val dob: String, val dateOfJoining: String, val remoteId: String?, val photoUri: String?
)
data class CollegeDetails(val name: String, val address: String)
data class Named(val id: Long, val name: String)
data class AcademicYear(val id: Long, val label: String)
data class Fee(val totalCourseFee: Double, val dues: Double)
data class AttendanceAggregate(val studentId: Long, val total: Int, val present: Int)
