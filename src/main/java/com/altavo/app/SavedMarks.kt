package com.altavo.app

object SavedMarks {
    /** Mark for a download: "$name:$size". */
    fun mark(name: String, size: Long): String = "$name:$size"

    /** Entries whose mark(name, size) is not in saved. */
    fun unsaved(list: List<Statuses.Entry>, saved: Set<String>): List<Statuses.Entry> =
        list.filter { mark(it.name, it.size) !in saved }
}
