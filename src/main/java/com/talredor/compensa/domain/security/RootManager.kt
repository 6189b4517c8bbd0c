/*
 * Decides whether the device appears rooted from three independent heuristics: build tags
 * containing test-keys, an su binary or Superuser.apk at any of a fixed set of paths, and a which
 * lookup of su. The checks share no state, and one positive result is enough.
 */
package com.talredor.compensa.domain.security

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class RootManager {

    private val paths = listOf(
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    )

    private val whichSuCommand = arrayOf("/system/xbin/which", "su")

    fun isDeviceRooted(): Boolean {
        // Short-circuits, so the process launch in checkRootMethodProcess runs only when both
        // cheaper checks return false.
        return (
                checkRootMethodTags() ||
                        checkRootMethodPaths() ||
                        checkRootMethodProcess()
                )
    }

    private fun checkRootMethodTags(): Boolean {
        val buildTags = Build.TAGS
        return (buildTags != null && buildTags.contains("test-keys"))
    }

    private fun checkRootMethodPaths(): Boolean {
        for (path in paths) {
            if (File(path).exists()) {
                return true
            }
        }
        return false
    }

    /**
     * Any launch or read error, such as a missing which binary, is swallowed and leaves found
     * false; a non-empty first output line counts as su being present.
     */
    private fun checkRootMethodProcess(): Boolean {
        var process: Process? = null
        var found = false

        try {
            process = Runtime.getRuntime().exec(whichSuCommand)
            val inputReader = BufferedReader(InputStreamReader(process.inputStream))
            val value = inputReader.readLine()
            process.destroy()

            if (value != null && value.isNotEmpty()) {
                found = true
            }

        }
        catch (t: Throwable) {

        }

        return found
    }
}
