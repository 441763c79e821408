/*
 * One release as an update check reports it: code, name, url and notes.
 */
package com.sollelor.juniorcollege.util

data class AppUpdate(val code: Int, val name: String, val url: String, val notes: String)
