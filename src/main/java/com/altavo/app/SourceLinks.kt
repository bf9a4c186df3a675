package com.altavo.app

/**
 * Maps source names to URLs inside a plain text blob.
 *
 * Format: one line per entry, `NAME\tURL`, newest first.
 */
object SourceLinks {
    // Only the newest MAX entries are kept.
    const val MAX = 50

    /** [text] updated so [url] is now remembered under [name] at the front of the list. */
    fun put(text: String, name: String, url: String): String {
        // Values containing the line or field delimiters can't be stored; leave the text unchanged.
        if ('\t' in name || '\n' in name || '\t' in url || '\n' in url) return text
        // Blank lines are dropped, so empty text starts from an empty list.
        val entries = text.lines().filter(String::isNotBlank).toMutableList()
        // Drop any older entry for the same name; only the newest one survives.
        entries.removeAll { it.substringBefore('\t') == name }
        entries.add(0, "$name\t$url")
        // Trimming happens after the insert at the front, so the new entry always survives and the
        // oldest ones are cut.
        return entries.take(MAX).joinToString("\n")
    }

    /**
     * The first match is the newest entry. A line with no tab or an empty URL yields null.
     */
    fun get(text: String, name: String): String? =
        text.lines()
            .firstOrNull { it.substringBefore('\t') == name }
            ?.substringAfter('\t', "")
            ?.takeIf { it.isNotEmpty() }
}
