/*
 * Reads the files MediaStore records under Download/AltaVo, newest first, into Entry rows, and
 * builds the display text for their size, date, kind and totals. Rows are addressed by their
 * MediaStore id, which uri turns into the content Uri that delete uses. Nothing is cached, so each
 * list call queries the content resolver again.
 */
package com.altavo.app

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * يعرض الملفات المحفوظة تحت Download/AltaVo كما يسجّلها MediaStore،
 * ولا يخزّن أي شيء إضافي.
 */
object History {

    /**
     * sizeKb holds whole kilobytes, floored from the byte size, and dateAddedSec holds seconds
     * since the epoch.
     */
    data class Entry(
        val id: Long,
        val name: String,
        val sizeKb: Long,
        val dateAddedSec: Long
    )

    fun list(ctx: Context, limit: Int = 500): List<Entry> {
        val result = mutableListOf<Entry>()
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.SIZE,
            MediaStore.Downloads.DATE_ADDED
        )
        val selection = "${MediaStore.Downloads.RELATIVE_PATH} LIKE ?"
        /**
         * The trailing % also matches files in subfolders under AltaVo.
         */
        val args = arrayOf("Download/AltaVo/%")
        val sort = "${MediaStore.Downloads.DATE_ADDED} DESC"
        /**
         * A query that throws or returns null gives a null cursor, so list returns an empty list
         * instead of failing.
         */
        val cursor: Cursor? = runCatching {
            ctx.contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                projection, selection, args, sort
            )
        }.getOrNull()
        cursor?.use { c ->
            val idCol = c.getColumnIndex(MediaStore.Downloads._ID)
            val nameCol = c.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME)
            val sizeCol = c.getColumnIndex(MediaStore.Downloads.SIZE)
            val dateCol = c.getColumnIndex(MediaStore.Downloads.DATE_ADDED)
            // Reading stops at limit rows; a limit of zero or below returns an empty list.
            while (c.moveToNext() && result.size < limit) {
                // Integer division floors the size, so a 1536-byte file is stored as 1 KB.
                result += Entry(
                    id = c.getLong(idCol),
                    name = c.getString(nameCol) ?: "ملف",
                    sizeKb = c.getLong(sizeCol) / 1024,
                    dateAddedSec = c.getLong(dateCol)
                )
            }
        }
        return result
    }

    fun uri(id: Long): Uri =
        ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)

    /** يحذف الملف عبر MediaStore؛ يعيد true إن حُذف شيء فعلاً. */
    fun delete(ctx: Context, id: Long): Boolean = runCatching {
        ctx.contentResolver.delete(uri(id), null, null) > 0
    }.getOrDefault(false)

    /** نص العرض لإدخال واحد: الحجم + تاريخ مختصر. */
    fun metaText(sizeKb: Long, dateAddedSec: Long): String {
        // For example, 1536 KB is shown as 1.5 MB, while 1023 KB stays in KB.
        val size = if (sizeKb >= 1024) {
            val mb = sizeKb / 1024.0
            String.format(Locale.US, "%.1f MB", mb)
        } else "$sizeKb KB"
        val date = SimpleDateFormat("d MMM yyyy", Locale("ar"))
            .format(Date(dateAddedSec * 1000))
        return "$size • $date"
    }

    /** هل الاسم فيديو أم صوت، حسب اللاحقة فقط. */
    fun kindLabel(name: String): String {
        // A name with no dot gives an empty extension, so it falls through to the video label.
        val ext = name.substringAfterLast('.', "").lowercase()
        return if (ext in setOf("mp3", "m4a")) "صوت" else "فيديو"
    }

    /** سطر عدّاد: "N ملف • <حجم إجمالي>"، والحجم معزول باتجاه LTR. */
    fun summaryText(count: Int, totalKb: Long): String {
        val size = Output.sizeText(totalKb)
        return "$count ملف • \u2066${size}\u2069"
    }
}
