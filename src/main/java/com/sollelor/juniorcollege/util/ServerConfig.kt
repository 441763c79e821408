/*
 * Base url for SyncRepository; when the property is unset, the built-in default is used.
 */
package com.sollelor.juniorcollege.util

// The college server: system property "server.url", read at each use.
object ServerConfig {
    val url: String get() = System.getProperty("server.url", "https://project.example")
}
