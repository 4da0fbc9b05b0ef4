/*
 * Downloads an ICS file for a slug, parses it and writes its events as all-day entries into a
 * local calendar. The calendar is owned by ACCOUNT_NAME, and there is one calendar per slug,
 * identified by NAME_PREFIX plus the slug. import and clearAll each run on a new thread and post
 * exactly one message string back to the main looper, whether they succeed or fail. import calls
 * ensureCalendar, then clearEvents, possibly removeCalendar followed by ensureCalendar again, and
 * finally insertEvents, so the old events are gone before the new ones are written. Deletes and
 * calendar edits go through syncAdapterUri, while event inserts use the plain events URI.
 */
package com.telviren.haoli

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.provider.CalendarContract
import java.io.File
import java.time.ZoneId

/**
 * 把 ICS 日程写入 Android 系统日历。
 */
object CalendarImporter {

    private const val ACCOUNT_NAME = "haoli"
    private const val ACCOUNT_TYPE = CalendarContract.ACCOUNT_TYPE_LOCAL

    /**
     * Every calendar this object creates has a NAME that starts with this prefix, and clearArgs
     * finds them through a LIKE pattern, so changing it would leave calendars created earlier
     * unmatched.
     */
    private const val NAME_PREFIX = "haoli-"

    private fun internalName(slug: String) = NAME_PREFIX + slug

    /** 清除时定位本应用创建的全部日历。 */
    internal fun clearSelection(): String =
        "${CalendarContract.Calendars.ACCOUNT_NAME}=? AND " +
            "${CalendarContract.Calendars.ACCOUNT_TYPE}=? AND " +
            "${CalendarContract.Calendars.NAME} LIKE ?"

    /**
     * Matches clearSelection by position: account name, account type, then the prefix followed by
     * %, so LIKE matches every slug, e.g. haoli-china.
     */
    internal fun clearArgs(): Array<String> =
        arrayOf(ACCOUNT_NAME, ACCOUNT_TYPE, "$NAME_PREFIX%")

    /** 日历在系统里显示的名字。 */
    fun displayName(slug: String, label: String? = null): String = when {
        // A non-null label takes precedence over the slug, and ensureCalendar rewrites the display
        // name on every import, so the shown name follows the latest label passed in.
        label != null -> "蚝历 · $label"
        slug == "china" -> "蚝历 · 中国节假日"
        slug == "global" -> "蚝历 · 全球节假日"
        else -> "蚝历 · $slug"
    }

    /**
     * Two fixed slugs get fixed colors, and any other slug gets a palette color chosen from its
     * hash, so that slug keeps the same color across imports.
     */
    private fun colorOf(slug: String): Int = when (slug) {
        "china" -> 0xFFC0392B.toInt()
        "global" -> 0xFF2E6DA4.toInt()
        else -> {
            val palette = intArrayOf(
                0xFF2E6DA4.toInt(), 0xFF2E8B57.toInt(), 0xFF8E44AD.toInt(),
                0xFFD35400.toInt(), 0xFF16A085.toInt(), 0xFFB03A2E.toInt(),
                0xFF5D6D7E.toInt(), 0xFFB7950B.toInt()
            )
            // Masking with 0x7FFFFFFF clears the sign bit so the index is never negative: a hash
            // of -5 becomes 2147483643, and 2147483643 % 8 picks entry 3.
            palette[(slug.hashCode() and 0x7FFFFFFF) % palette.size]
        }
    }

    /**
     * 触发下载 + 写入（后台线程），结果通过回调切回主线程。
     * label 是显示用的节日组名；为空时按 slug 命名。
     */
    fun import(context: Context, slug: String, label: String? = null, onResult: (String) -> Unit) {
        Thread {
            val message = try {
                // Each slug has its own cache file under ics/, which is replaced on every import,
                // and mkdirs makes sure the folder exists before fetching.
                val file = File(context.cacheDir, "ics/$slug.ics")
                file.parentFile?.mkdirs()
                CalendarLinks.fetch(slug, file)
                // A download shorter than 1024 bytes is rejected, and check throws
                // IllegalStateException, which the catch below turns into the failure message.
                check(file.length() >= 1024) { "文件异常，请稍后再试" }
                val events = IcsParser.parse(file.readText())
                check(events.isNotEmpty()) { "没有解析到事件" }
                val resolver = context.contentResolver
                val calId = ensureCalendar(resolver, slug, label)
                // cleared is the provider's count of deleted rows. When it is zero, which includes
                // a calendar that existed but was empty, the calendar is deleted and created again
                // with a new id, so the insert must use calId2.
                val cleared = clearEvents(resolver, calId)
                // 没有删掉任何事件 → 删日历重建
                val calId2 = if (cleared == 0) {
                    removeCalendar(resolver, slug)
                    ensureCalendar(resolver, slug, label)
                } else calId
                insertEvents(resolver, calId2, events)
                "已写入日历「${displayName(slug, label)}」，共 ${events.size} 条（旧数据已替换）"
            } catch (e: Throwable) {
                "导入失败：${e.message ?: "未知错误"}"
            }
            // Both branches of the try yield a string, so onResult runs exactly once on the main
            // thread, even after an exception.
            Handler(context.mainLooper).post { onResult(message) }
        }.start()
    }

    /**
     * Looks the calendar up by account name, account type and internal name, and only the first
     * matching row is used.
     */
    private fun ensureCalendar(resolver: ContentResolver, slug: String, label: String? = null): Long {
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.ACCOUNT_NAME}=? AND " +
                "${CalendarContract.Calendars.ACCOUNT_TYPE}=? AND " +
                "${CalendarContract.Calendars.NAME}=?",
            arrayOf(ACCOUNT_NAME, ACCOUNT_TYPE, internalName(slug)),
            null
        )?.use { c ->
            if (c.moveToFirst()) {
                // For an existing calendar, only the display name and color are refreshed, so a
                // new label takes effect on the next import without touching its events.
                val existingId = c.getLong(0)
                // 已存在：每次导入同步最新标题/颜色，并标记给系统日历可见
                val values = ContentValues().apply {
                    put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName(slug, label))
                    put(CalendarContract.Calendars.CALENDAR_COLOR, colorOf(slug))
                }
                resolver.update(
                    CalendarContract.Calendars.CONTENT_URI, values,
                    "${CalendarContract.Calendars._ID}=?", arrayOf(existingId.toString())
                )
                markVisibleToSystemCalendars(resolver, existingId)
                return existingId
            }
        }

        // 以 sync adapter 身份创建日历（带账号参数）。
        val calendarUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
            .build()

        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
            put(CalendarContract.Calendars.NAME, internalName(slug))
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName(slug, label))
            put(CalendarContract.Calendars.CALENDAR_COLOR, colorOf(slug))
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
            put(CalendarContract.Calendars.VISIBLE, 1)
        }
        // Creating a calendar goes through the sync-adapter URI with account parameters, as
        // CalendarContract requires for new calendars. A null result and a last path segment that
        // is not a number both end in IllegalStateException.
        val uri = resolver.insert(calendarUri, values)
            ?: throw IllegalStateException("日历节点创建失败")
        return uri.lastPathSegment?.toLongOrNull()?.also { markVisibleToSystemCalendars(resolver, it) }
            ?: throw IllegalStateException("日历节点创建失败")
    }

    /**
     * 以 sync adapter 身份给日历写入 mutators 字段（三星日历包名），失败时忽略。
     */
    private fun markVisibleToSystemCalendars(resolver: ContentResolver, calendarId: Long) {
        // runCatching swallows any exception from this update, so this extra step cannot abort an
        // import or a calendar lookup.
        runCatching {
            val uri = syncAdapterUri(CalendarContract.Calendars.CONTENT_URI)
            val values = ContentValues().apply {
                put("mutators", MUTATORS)
            }
            resolver.update(
                uri, values, "${CalendarContract.Calendars._ID}=?",
                arrayOf(calendarId.toString())
            )
        }
    }

    private const val MUTATORS = "com.samsung.android.calendar"

    /**
     * Adds CALLER_IS_SYNCADAPTER and the account parameters to a base URI. It is used for deleting
     * events and calendars and for the mutators update.
     */
    private fun syncAdapterUri(base: Uri): Uri = base.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, ACCOUNT_NAME)
        .appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, ACCOUNT_TYPE)
        .build()

    /**
     * Deletes every event of the calendar in one call and returns the removed-row count, which
     * import uses to decide whether to rebuild the calendar.
     */
    private fun clearEvents(resolver: ContentResolver, calendarId: Long): Int {
        return resolver.delete(
            syncAdapterUri(CalendarContract.Events.CONTENT_URI),
            "${CalendarContract.Events.CALENDAR_ID}=?",
            arrayOf(calendarId.toString())
        )
    }

    /**
     * Removes calendars by account and internal name rather than by id, so any duplicates with the
     * same name are removed too.
     */
    private fun removeCalendar(resolver: ContentResolver, slug: String) {
        resolver.delete(
            syncAdapterUri(CalendarContract.Calendars.CONTENT_URI),
            "${CalendarContract.Calendars.ACCOUNT_NAME}=? AND " +
                "${CalendarContract.Calendars.ACCOUNT_TYPE}=? AND " +
                "${CalendarContract.Calendars.NAME}=?",
            arrayOf(ACCOUNT_NAME, ACCOUNT_TYPE, internalName(slug))
        )
    }

    /** 清除全部蚝历导入的日历，后台执行，结果走主线程。 */
    fun clearAll(context: Context, onResult: (String) -> Unit) {
        Thread {
            val message = try {
                val resolver = context.contentResolver
                var calendarCount = 0
                var eventCount = 0
                // Events are counted per matching calendar before the delete, so the message can
                // report how many entries disappear with them.
                resolver.query(
                    CalendarContract.Calendars.CONTENT_URI,
                    arrayOf(CalendarContract.Calendars._ID),
                    clearSelection(),
                    clearArgs(),
                    null
                )?.use { c ->
                    val ids = ArrayList<Long>()
                    while (c.moveToNext()) ids.add(c.getLong(0))
                    calendarCount = ids.size
                    for (id in ids) {
                        resolver.query(
                            CalendarContract.Events.CONTENT_URI,
                            arrayOf(CalendarContract.Events._ID),
                            "${CalendarContract.Events.CALENDAR_ID}=?",
                            arrayOf(id.toString()),
                            null
                        )?.use { eventCount += it.count }
                    }
                }
                // A single delete with the same LIKE selection removes all matching calendars at
                // once, and deleted is the provider's row count.
                val deleted = resolver.delete(
                    syncAdapterUri(CalendarContract.Calendars.CONTENT_URI),
                    clearSelection(),
                    clearArgs()
                )
                // The nothing-to-clear message appears only when no calendar was found and none
                // was deleted. For example, two calendars holding 30 and 20 events report 2
                // calendars and 50 entries.
                if (deleted == 0 && calendarCount == 0) "没有找到蚝历导入的日历，无需清除"
                else "已清除 $deleted 个蚝历日历，共 $eventCount 条节日"
            } catch (e: Throwable) {
                "清除失败：${e.message ?: "未知错误"}"
            }
            Handler(context.mainLooper).post { onResult(message) }
        }.start()
    }

    private fun insertEvents(resolver: ContentResolver, calendarId: Long, events: List<IcsEvent>) {
        // Every event is stored as all-day in UTC: each date becomes its UTC midnight as epoch
        // millis, and DTEND is also a UTC midnight, as Android expects for all-day events.
        val zone = ZoneId.of("UTC")
        val ops = events.map { e ->
            ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI).withValues(
                ContentValues().apply {
                    put(CalendarContract.Events.CALENDAR_ID, calendarId)
                    put(CalendarContract.Events.TITLE, e.summary)
                    e.description?.let { put(CalendarContract.Events.DESCRIPTION, it) }
                    put(
                        CalendarContract.Events.DTSTART,
                        e.start.atStartOfDay(zone).toInstant().toEpochMilli()
                    )
                    put(
                        CalendarContract.Events.DTEND,
                        e.end.atStartOfDay(zone).toInstant().toEpochMilli()
                    )
                    put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
                    put(CalendarContract.Events.ALL_DAY, 1)
                    put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
                }
            ).build()
        }
        // Operations are applied in batches of 100, each through a separate applyBatch. For
        // example, 250 events make batches of 100, 100 and 50, and if a later batch throws, the
        // earlier ones stay inserted while import reports failure.
        ops.chunked(100).forEach { chunk ->
            resolver.applyBatch(CalendarContract.AUTHORITY, ArrayList(chunk))
        }
    }
}
