/*
 * Each collection of userName reads the session preferences again and emits once.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import kotlinx.coroutines.flow.flow

class SessionManager(context: Context) {
    // The signed-in user's name, or null.
    val userName = flow { emit(context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("user_name", null)) }
}
