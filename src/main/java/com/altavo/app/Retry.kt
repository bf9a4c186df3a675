package com.altavo.app

object Retry {
    /** Where a retry should run: the directory name and whether to resume in it. */
    data class Target(val dirName: String, val resume: Boolean)

    /** Resume only when pendingDir (the not-finished item last started, null if none)
     *  is known to have partials on disk; otherwise start fresh in a NEW dir so a
     *  finished file is never touched. */
    fun target(pendingDir: String?, hasPartials: Boolean, freshDir: () -> String): Target =
        if (hasPartials && pendingDir != null) Target(pendingDir, true)
        else Target(freshDir(), false)
}
