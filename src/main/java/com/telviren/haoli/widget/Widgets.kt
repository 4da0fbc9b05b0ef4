/*
 * Refreshes every placed home-screen widget of the four supported classes from one shared
 * computation. updateAll resolves the day once, loads the event pool and computes a snapshot, then
 * for each class picks a layout and renderer and applies them to every widget id of that class.
 * The snapshot, pool and day are shared by all widgets in one run, so they stay consistent with
 * each other.
 */
package com.telviren.haoli.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.telviren.haoli.AllEvents
import com.telviren.haoli.DataStore
import com.telviren.haoli.Engine
import com.telviren.haoli.R
import java.time.LocalDate

/**
 * Dispatcher — updates every placed widget. The preview date applies when set
 * (else the real current date).
 *
 * Resilient by design:
 *  - Compute (DataStore/AllEvents/Engine) each run so state is real; if the
 *    computation fails, nothing is updated.
 *  - Bind/render per widget in runCatching, so one throw never propagates.
 *
 * Only successful full binds call updateAppWidget; a failed bind leaves that
 * widget as it was.
 */
object Widgets {
    /** Preview date; when null the current date is used. */
    @Volatile var previewDate: LocalDate? = null

    /**
     * Both when blocks below send any class not matched explicitly to the 2x1 layout and renderer,
     * so a new entry here also needs its own branch in each.
     */
    private val ALL = listOf<Class<out BaseWidget>>(
        Widget4x2::class.java,
        Widget4x2Flow::class.java,
        Widget2x2::class.java,
        Widget2x1::class.java,
    )

    fun updateAll(context: Context) {
        val awm = AppWidgetManager.getInstance(context)
        val today = previewDate ?: LocalDate.now()
        // A failed load yields a null pool, which still reaches Engine.compute and the binders;
        // only a failed compute aborts the run.
        val pool = runCatching { AllEvents.load(context, today) }.getOrNull()
        val snap = runCatching { Engine.compute(DataStore.yearsFor(context, today), today, pool) }.getOrNull()
            ?: return  // skip (keep last-rendered)

        for (cls in ALL) {
            val ids = awm.getAppWidgetIds(ComponentName(context, cls))
            if (ids == null || ids.isEmpty()) continue
            val layout = when (cls) {
                Widget4x2::class.java -> R.layout.widget_v2_4x2
                Widget4x2Flow::class.java -> R.layout.widget_v2_4x2flow
                Widget2x2::class.java -> R.layout.widget_v2_2x2d
                else -> R.layout.widget_v2_2x1b
            }
            ids.forEach { id ->
                runCatching {
                    val rv = RemoteViews(context.packageName, layout)
                    val opts = runCatching { awm.getAppWidgetOptions(id) }.getOrNull()
                    // Option values outside the accepted range, or absent, become 0; for example a
                    // min width of 1500 passes 0 to the binder.
                    val mw = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)?.let { if (it in 80..1200) it else 0 } ?: 0
                    val mh = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)?.let { if (it in 100..420) it else 0 } ?: 0
                    when (cls) {
                        Widget4x2::class.java -> V2Render.bind4x2(context, rv, snap, mw, pool, today, mh)
                        Widget4x2Flow::class.java -> V2Flow.bind(context, rv, snap, pool, mh)
                        Widget2x2::class.java -> V2Render.bind2x2(context, rv, snap, mw, pool, today)
                        else -> V2Render.bind2x1(context, rv, snap, mw, pool, today)
                    }
                    // Reached only when binding finished without throwing.
                    awm.updateAppWidget(id, rv)
                }
                // No fallback. A bad bind/update leaves that widget alone until the
                // next good updateAll.
            }
        }
    }
}
