/*
 * Drives the app's main screen. It computes today's holiday state from bundled and updated year
 * data, then builds the today list, a collapsible country catalog and a share poster from views
 * created in code. It also wires buttons for pinning widgets, importing, subscribing to and
 * clearing calendars, contact, and data and app updates. onCreate binds every section once, and
 * render() is the part repeated later, both from onResume when the date changes and after a data
 * update. Calendar actions that lack permission park their arguments in the pending fields, and
 * onRequestPermissionsResult consumes them. Network reads run on plain threads and post back
 * through runOnUiThread before touching views.
 */
package com.telviren.haoli

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.telviren.haoli.widget.V2Render
import com.telviren.haoli.widget.Widget2x1
import com.telviren.haoli.widget.Widget2x2
import com.telviren.haoli.widget.Widget4x2
import com.telviren.haoli.widget.Widget4x2Flow
import com.telviren.haoli.widget.WidgetAlarm
import com.telviren.haoli.widget.Widgets

import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

import org.json.JSONObject

/** 主界面：今日节日、导入/订阅日历、添加小组件、数据与应用更新。 */
class MainActivity : Activity() {

    /**
     * Date the screen was last rendered for. render() resets it, and onResume compares against it
     * to detect a day change. It is also handed to the share poster and the gallery save, so those
     * use the rendered day rather than a fresh clock read.
     */
    private lateinit var today: LocalDate
    /**
     * Holds the latest release returned by checkApp. It is assigned before the newer-than test, so
     * it may hold a release that is not newer.
     */
    private var pending: AppUpdate.Release? = null

    /**
     * Which calendar operation to resume after the permission dialog. onRequestPermissionsResult
     * reads it once and resets it to ACTION_IMPORT, so the resting state means import.
     */
    private var pendingCalendarAction = ACTION_IMPORT          // ACTION_IMPORT / ACTION_CLEAR
    /**
     * Slug and country label saved by startCalendarImport while permission is being requested.
     * Both are nulled after the result arrives, and a null slug makes the import branch a no-op.
     */
    private var pendingImportSlug: String? = null
    private var pendingImportLabel: String? = null

    // 今日节日·分享
    private var shareEntries: List<V2Render.RowEntry> = emptyList()
    /**
     * Lunar text from the last render, kept alongside shareEntries so the poster is drawn for
     * exactly what the card shows.
     */
    private var shareLunar: String = ""

    /**
     * Sections are bound once here before the first render. Automatic update checks run with
     * manual=false, which keeps them silent apart from a found app update. loadCounts finishes
     * asynchronously, so its two-year labels overwrite the single-year ones render() wrote.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        today = LocalDate.now()
        // checkApp and startDownload restore this same idle label after every check or failed
        // download.
        btnApp().text = "更新应用 · v2.0.10"
        btnApp().setOnClickListener { checkApp(manual = true) }
        findViewById<TextView>(R.id.btn_data).setOnClickListener { checkUpdates(manual = true) }
        findViewById<View>(R.id.img_brand_logo).setOnClickListener { onLogoTap() }
        bindPins()
        bindCalendar()
        bindCountries()
        bindContact()
        bindShare()
        refreshBatteryRow()
        maybeShowBatteryHint()
        render()
        if (UpdateManager.shouldAutoCheck(this)) checkUpdates(manual = false)
        if (shouldAutoCheckApp()) checkApp(manual = false)
    }

    /** 按内置与已更新的数据计算今日状态，刷新主界面 */
    private fun render() {
        // today is refreshed first so every value below, and onResume's next day-change test, use
        // one date.
        today = LocalDate.now()
        renderYearLabels()
        loadCounts()
        // snap is null when Engine.compute cannot place today within these years, which triggers
        // the out-of-range hint at the end.
        val years = DataStore.yearsFor(this, today)
        val snap = Engine.compute(years, today)
        // pool is the main source for the today list; snap only supplies a fallback name list when
        // pool has nothing for today.
        val pool = AllEvents.load(this, today)

        findViewById<TextView>(R.id.txt_updated).text = UpdateManager.lastUpdateText(this)
        findViewById<TextView>(R.id.txt_coverage).text = Engine.coverageText(years, today)
        // A null snap and an unofficial year both show the pending wording.
        findViewById<TextView>(R.id.txt_source).text =
            if (snap != null && snap.yearOfficial) "国务院办公厅通知" else "待国务院公布"

        // Lunar text comes only from the dataset whose year equals today's. If none matches, an
        // empty string is passed on.
        val baseYear = years.firstOrNull { it.year == today.year }
        renderTodayList(pool, snap, baseYear?.lunarOf(today) ?: "")

        // The card is still drawn from pool. The user is additionally told to update data or check
        // the device date.
        if (snap == null) {
            findViewById<TextView>(R.id.txt_hint).apply {
                visibility = View.VISIBLE
                text = "当前日期（$today）超出内置数据范围，请点「更新数据」或检查系统日期。"
            }
            toast("超出数据范围，请更新数据")
        }
    }

    /**
     * 「今日节日」卡。头=日期+农历后缀（0.8 倍、次要色）；
     * 有节日→摘要句 + 列表，否则「今天没有节日与纪念日」；
     * 每项右侧小字为国家，有详情的可点开。
     */
    private fun renderTodayList(pool: AllPool, snap: Snapshot?, lunar: String) {
        // The card background is reset on every render.
        findViewById<View>(R.id.card_root).setBackgroundResource(R.drawable.v2_wg_bg)

        // ifEmpty falls back to the snapshot's todayNames only when the pool has no entries for
        // today. If both are empty, the list is empty and the no-holiday sentence is shown.
        val rawList = pool.on(today).ifEmpty { snap?.todayNames ?: emptyList() }
        // RowEntry keeps raw alongside name and country because pool.detail looks details up by
        // the raw string, not by the split name.
        val entries = V2Render.splitEntries(rawList)

        // 头：「5月20日 周二」+ 缩小变色农历
        val head = "${today.monthValue}月${today.dayOfMonth}日 " +
            today.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.CHINESE)
        // head is month, day and the short Chinese weekday. Both spans start at head.length, so
        // only the appended lunar suffix is shrunk to 0.8 and tinted.
        val suffix = V2Render.lunarSuffix(lunar)
        findViewById<TextView>(R.id.txt_today_head).text =
            if (suffix.isEmpty()) head
            else SpannableString(head + suffix).also { ss ->
                ss.setSpan(RelativeSizeSpan(0.8f), head.length, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ss.setSpan(
                    ForegroundColorSpan(getColor(R.color.v2_on_var)), head.length, ss.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        // 摘要句
        findViewById<TextView>(R.id.txt_today_count).text =
            if (entries.isEmpty()) "今天没有节日与纪念日" else V2Render.sentenceOf(entries.size, entries)
        // 分享缓存（供 bindShare 的 share_today 点击用）
        shareEntries = entries
        // The share click handler reads these cached values rather than recomputing. The button is
        // hidden when there is nothing to share.
        shareLunar = lunar
        findViewById<View>(R.id.btn_share_today).visibility =
            if (entries.isEmpty()) View.GONE else View.VISIBLE

        // 列表
        val box = findViewById<LinearLayout>(R.id.txt_today_list)
        // Rows are rebuilt on every render. Clearing first prevents duplicates when render runs
        // again after a day change or data update.
        box.removeAllViews()
        // No entries leaves the list empty; the summary text set above covers that case.
        if (entries.isEmpty()) return

        for ((i, e) in entries.withIndex()) {
            // Dividers go only before rows after the first, so n entries get n−1 one-pixel lines;
            // -1 is MATCH_PARENT width.
            if (i > 0) box.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(-1, 1)
                setBackgroundColor(getColor(R.color.v2_line))
            })
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(10), 0, dp(10))
            }
            val top = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            top.addView(TextView(this).apply {
                text = e.name
                setTextColor(getColor(R.color.v2_on))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
                includeFontPadding = false
                // Zero width with weight 1 gives the name all the remaining space, pushing the
                // country label to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            // The country label is added only when the entry has one, so untagged rows show the
            // name alone.
            if (e.country.isNotEmpty()) {
                top.addView(TextView(this).apply {
                    text = e.country
                    setTextColor(getColor(R.color.v2_on_var))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
                    includeFontPadding = false
                    setPadding(dp(10), 0, 0, 0)
                })
            }
            row.addView(top)
            // 详情（点击弹窗查看）
            val detail = pool.detail(e.raw)
            // Only rows with non-empty detail text get the one-line preview and become clickable.
            // Newlines are flattened to spaces for the ellipsized preview, while the dialog shows
            // the original text.
            if (detail != null && detail.text.isNotEmpty()) {
                row.addView(TextView(this).apply {
                    text = detail.text.replace('\n', ' ')
                    setTextColor(getColor(R.color.v2_on_var))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                    includeFontPadding = false
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, dp(3), 0, 0)
                })
                row.isClickable = true
                row.setOnClickListener { showDetail(e.name, detail) }
            }
            box.addView(row)
        }
    }

    /**
     * The neutral source button is offered only when the url starts with "http", which also
     * matches https. A failing startActivity, such as with no app to open it, is caught and
     * reported by toast.
     */
    private fun showDetail(title: String, d: Detail) {
        val b = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(d.text)
            .setPositiveButton("关闭", null)
        if (d.url.startsWith("http")) {
            b.setNeutralButton("查看官方来源") { _, _ ->
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(d.url)))
                }.onFailure { toast("无法打开来源链接") }
            }
        }
        b.show()
    }

    // 彩蛋：3 秒内连点 7 下品牌图标弹出署名
    private var lastLogoTapAt = 0L
    private var logoTaps = 0
    /**
     * Counts taps in a rolling window. A gap over 3000 ms since the previous tap resets the count,
     * so seven taps each within 3 s of the last one open the dialog, and the count then restarts
     * at zero. elapsedRealtime keeps wall-clock changes from affecting the gap.
     */
    private fun onLogoTap() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastLogoTapAt > 3000) logoTaps = 0
        lastLogoTapAt = now
        if (++logoTaps < 7) return
        logoTaps = 0
        AlertDialog.Builder(this)
            .setTitle("林远制作")
            .setPositiveButton("确定", null)
            .show()
    }

    // ── 添加到桌面 ─────────────────────────
    private fun bindPins() {
        // Each button pins a different provider class. Widget4x2Flow is also the provider onResume
        // pins when launched with the pin_widget extra.
        findViewById<TextView>(R.id.btn_pin_4x2)
            .setOnClickListener { pinWidget(Widget4x2::class.java) }
        findViewById<TextView>(R.id.btn_pin_4x2flow)
            .setOnClickListener { pinWidget(Widget4x2Flow::class.java) }
        findViewById<TextView>(R.id.btn_pin_2x2)
            .setOnClickListener { pinWidget(Widget2x2::class.java) }
        findViewById<TextView>(R.id.btn_pin_2x1)
            .setOnClickListener { pinWidget(Widget2x1::class.java) }
    }

    private fun pinWidget(provider: Class<*>) {
        val mgr = AppWidgetManager.getInstance(this)
        val component = ComponentName(this, provider)
        // requestPinAppWidget only asks the launcher; the user still confirms in the system
        // dialog, so the toast asks for confirmation rather than reporting success. Launchers
        // without support get manual instructions instead.
        if (mgr.isRequestPinAppWidgetSupported) {
            // 由系统弹窗确认添加
            mgr.requestPinAppWidget(component, null, null)
            toast("已请求添加，请在系统弹窗里点「添加」")
        } else {
            AlertDialog.Builder(this)
                .setTitle("添加到桌面")
                .setMessage("当前桌面不支持一键添加：请长按桌面空白处 → 小组件 → 蚝历，再选尺寸。")
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    // ── 导入日历 / 订阅 ────────────────────
    private fun bindCalendar() {
        // Import goes through the permission gate in startCalendarImport. Subscribe does not need
        // it; its callback's false triggers a toast saying the address was opened in a browser.
        findViewById<TextView>(R.id.btn_cn_import).setOnClickListener {
            startCalendarImport("china")
        }
        findViewById<TextView>(R.id.btn_cn_sub).setOnClickListener {
            CalendarLinks.subscribe(this, "china") { ok ->
                if (!ok) toast("没有找到订阅日历的应用，已用浏览器打开地址")
            }
        }
        // 全球卡：不选国家，导入全量
        findViewById<TextView>(R.id.btn_global_import).setOnClickListener {
            startCalendarImport("global")
        }
        findViewById<TextView>(R.id.btn_global_sub).setOnClickListener {
            CalendarLinks.subscribe(this, "global") { ok ->
                if (!ok) toast("没有找到订阅日历的应用，已用浏览器打开地址")
            }
        }
        // 清除「蚝历」导入到手机日历的节点
        findViewById<TextView>(R.id.btn_clear_calendar).setOnClickListener { confirmClearCalendar() }
    }

    /** 清除确认：先检日历权限（没有就申请后回调再弹），再弹危险二次确认。 */
    private fun confirmClearCalendar() {
        // Without both calendar permissions, the clear request is recorded and resumes in
        // onRequestPermissionsResult, which shows the confirmation only if access was granted.
        if (!hasCalendarPermission()) {
            pendingCalendarAction = ACTION_CLEAR
            requestPermissions(
                arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                REQ_CALENDAR,
            )
            return
        }
        showClearConfirm()
    }

    /**
     * The destructive clearAll runs only from the positive button, and its outcome comes back as a
     * message shown by toast.
     */
    private fun showClearConfirm() {
        AlertDialog.Builder(this)
            .setTitle("清除已导入的日历")
            .setMessage(
                "只删除「蚝历」导入到手机日历的节日节点及其全部事件；" +
                    "你的私人日历、账户和已订阅的网址都不受影响。此操作不可撤销，确定继续？"
            )
            .setNegativeButton("取消", null)
            .setPositiveButton("清除") { _, _ ->
                CalendarImporter.clearAll(this) { msg -> toast(msg) }
            }
            .show()
    }

    // label 默认 null = 全量（china/global 卡）；逐国导入传该国名称
    private fun startCalendarImport(slug: String, label: String? = null) {
        // When permission is missing, slug and label are saved so the result handler can import
        // the same set after a grant, or take the CalendarLinks path on denial.
        if (!hasCalendarPermission()) {
            pendingCalendarAction = ACTION_IMPORT
            pendingImportSlug = slug
            pendingImportLabel = label
            requestPermissions(
                arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                REQ_CALENDAR,
            )
            return
        }
        // Permission is already held, so the import runs at once and reports through toast.
        CalendarImporter.import(this, slug, label) { msg -> toast(msg) }
    }

    /**
     * Both read and write must be granted; holding only one counts as having no permission.
     */
    private fun hasCalendarPermission() = listOf(
        Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR
    ).all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Results with another request code are ignored. The pending fields are copied and reset
     * before acting, so each request is consumed once. An empty grantResults counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CALENDAR) return
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val action = pendingCalendarAction
        val slug = pendingImportSlug
        val label = pendingImportLabel
        pendingCalendarAction = ACTION_IMPORT
        pendingImportSlug = null
        pendingImportLabel = null

        // 清除：拿到权限 → 弹危险确认；拒了就只提示，绝不代删
        if (action == ACTION_CLEAR) {
            // A denied clear only shows a toast; nothing is deleted without both permission and
            // the confirmation.
            if (granted) showClearConfirm()
            else toast("需要日历权限才能清除；你也可以在系统日历的账户里手动删除蚝历节点")
            return
        }

        // 导入：拿到权限 → 一键导入；拒了 → 回退订阅路径
        if (granted) {
            // On grant, the import uses the saved label. On denial, CalendarLinks.import is used
            // instead. Both branches need the saved slug and do nothing without it.
            if (slug != null) CalendarImporter.import(this, slug, label) { msg -> toast(msg) }
        } else if (slug != null) {
            CalendarLinks.import(this, slug) { msg -> toast(msg) }
        }
    }

    // ── 按国导入：国家目录按地区分组折叠 ─────────
    private fun bindCountries() {
        // The second callback argument is ignored, and the groups are rendered as delivered,
        // including an empty list.
        CountryCatalog.load(this) { groups, _ -> renderCountries(groups) }
    }

    private fun renderCountries(groups: List<CountryGroup>) {
        val host = findViewById<LinearLayout>(R.id.country_groups)
        // host is cleared first so a retry or reload does not stack panels.
        host.removeAllViews()
        // An empty list shows a clickable row that calls bindCountries again, restarting the load.
        if (groups.isEmpty()) {
            // 加载失败给个可点的空态，避免静默空白以为坏了
            host.addView(smallText("国家列表加载失败 · 点这里重试", 11.5f, getColor(R.color.v2_on_var)).apply {
                setPadding(dp(14), dp(12), dp(14), dp(12))
                setBackgroundResource(R.drawable.bg_panel)
                isClickable = true
                setOnClickListener { bindCountries() }
            })
            return
        }
        for (g in groups) host.addView(countryGroupPanel(g))
    }

    /** 一个地区：可折叠的分组头 + 展开后的国家行。 */
    private fun countryGroupPanel(group: CountryGroup): View {
        // Each region is one panel: a clickable header row followed by a body of country rows that
        // starts hidden.
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_panel)
            setPadding(dp(14), 0, dp(14), 0)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
        }
        // 该地区国家默认折叠，点分组头展开
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(0, 0, 0, dp(8))
        }
        // The header shows the number of countries and the summed entry count. For example, two
        // countries with 12 and 30 entries show "2 项 · 42 条".
        val days = group.items.sumOf { it.count }
        val arrow = smallText("▸", 11f, getColor(R.color.v2_on_var)).apply {
            layoutParams = LinearLayout.LayoutParams(dp(16), -2)
        }
        panel.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(12), 0, dp(12))
            isClickable = true
            addView(arrow)
            addView(smallText(group.title, 12.5f, getColor(R.color.v2_on)).apply {
                typeface = Typeface.DEFAULT_BOLD
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            addView(smallText("${group.items.size} 项 · $days 条", 10.5f, getColor(R.color.v2_on_var)))
            // Open state is read from body's current visibility each click, so the body and arrow
            // always flip together and cannot drift apart.
            setOnClickListener {
                val open = body.visibility != View.VISIBLE
                body.visibility = if (open) View.VISIBLE else View.GONE
                arrow.text = if (open) "▾" else "▸"
            }
        })
        // Rows are separated by divider() only between items, matching the today list's n−1 rule.
        for ((i, item) in group.items.withIndex()) {
            if (i > 0) body.addView(divider())
            body.addView(countryRow(item))
        }
        panel.addView(body)
        return panel
    }

    /**
     * Import passes the country's slug and Chinese name so the importer can label it; subscribe
     * passes only the slug. this@MainActivity is needed because inside apply, this is the
     * TextView.
     */
    private fun countryRow(item: CountryItem): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(9), 0, dp(9))
            addView(smallText(item.zh, 12.5f, getColor(R.color.v2_on)).apply {
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            addView(smallText("导入", 11f, getColor(R.color.v2_on)).apply {
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_btn)
                layoutParams = LinearLayout.LayoutParams(dp(54), dp(30))
                isClickable = true
                setOnClickListener { startCalendarImport(item.slug, item.zh) }
            })
            addView(smallText("订阅", 11f, getColor(R.color.v2_tert)).apply {
                gravity = Gravity.CENTER
                setPadding(dp(10), dp(4), 0, dp(4))
                isClickable = true
                setOnClickListener {
                    CalendarLinks.subscribe(this@MainActivity, item.slug) { ok ->
                        if (!ok) toast("没有找到订阅日历的应用，已用浏览器打开地址")
                    }
                }
            })
        }
    }

    /**
     * Shared builder for the code-made labels, with the size in sp and the color as a resolved
     * int.
     */
    private fun smallText(text: String, sp: Float, color: Int) = TextView(this).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
    }

    /**
     * A full-width line one pixel high in the line color.
     */
    private fun divider(): View = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(-1, 1)
        setBackgroundColor(getColor(R.color.v2_line))
    }

    /**
     * Converts dp to pixels with truncation. For example, 10 dp at density 2.75 is 27.5, stored as
     * 27.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ── 今日节日·分享：海报预览 → 分享给好友 / 保存到相册 ──
    private fun bindShare() {
        // 今日无节日时不出海报
        findViewById<View>(R.id.btn_share_today).setOnClickListener {
            // The guard covers a click landing before the button's visibility updates. Any
            // Throwable while rendering the poster, including errors, is caught and turned into a
            // toast.
            if (shareEntries.isEmpty()) return@setOnClickListener
            try {
                showShareSheet(ShareCard.render(this, today, shareLunar, shareEntries))
            } catch (_: Throwable) { toast("生成失败，请重试") }
        }
    }

    /** 海报预览 → 分享给好友 / 保存到相册。 */
    private fun showShareSheet(bmp: Bitmap) {
        // adjustViewBounds with maxHeight 360 dp lets a tall poster shrink to fit the dialog while
        // keeping its aspect ratio.
        val preview = ImageView(this).apply {
            setImageBitmap(bmp)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            maxHeight = dp(360)
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), 0)
            addView(preview, LinearLayout.LayoutParams(-1, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
        }
        // The same bitmap is used by both actions. The gallery save also receives today, the
        // rendered date.
        AlertDialog.Builder(this)
            .setTitle("分享今日节日")
            .setView(wrap)
            .setNegativeButton("取消", null)
            .setNeutralButton("分享给好友") { _, _ -> ShareCard.share(this, bmp) }
            .setPositiveButton("保存到相册") { _, _ -> ShareCard.saveToGallery(this, bmp, today) }
            .show()
    }

    // ── 微信联系 ────────────────────────────
    private fun bindContact() {
        // Copy, open and QR are delegated to WxContact; the QR button and the QR image both open
        // the same enlarged view.
        findViewById<TextView>(R.id.btn_wx_copy).setOnClickListener {
            WxContact.copy(this)
        }
        findViewById<TextView>(R.id.btn_wx_open).setOnClickListener {
            WxContact.openWeChat(this)
        }
        findViewById<TextView>(R.id.btn_wx_qr).setOnClickListener {
            WxContact.showQr(this)
        }
        // 点整张二维码图也能开大图
        findViewById<View>(R.id.img_wx_qr).setOnClickListener {
            WxContact.showQr(this)
        }
    }

    // ── 两卡副标题内容数：拉 stats 显示条数；线上已有明年数据时合计两年并显示年份范围
    private fun loadCounts() {
        // y is captured once and carried back as baseYear, so the labels drawn later match the
        // year whose counts were summed.
        val y = CalendarLinks.displayYear()
        Thread {
            // Any failure, such as a timeout, an HTTP error stream or invalid JSON, makes
            // runCatching yield null. The thread then exits, leaving the layout's default
            // subtitles and titles.
            val result = runCatching {
                val conn = URL(SiteConfig.stats).openConnection() as HttpURLConnection
                conn.connectTimeout = 4000; conn.readTimeout = 6000
                val body = try { conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } }
                finally { conn.disconnect() }
                val root = JSONObject(body)
                // A missing year object or slug gives 0, through optJSONObject returning null and
                // optInt's default.
                val countOf = { yr: Int, slug: String ->
                    root.optJSONObject(yr.toString())?.optInt(slug) ?: 0
                }
                // 线上已发布明年数据就合计两年；否则只算今年
                val ny = y + 1
                // Next year's counts are added only when its object exists. For example, china 300
                // this year and 280 next gives 580 and a two-year label.
                val hasNext = root.optJSONObject(ny.toString()) != null
                Quadruple(
                    countOf(y, "china") + (if (hasNext) countOf(ny, "china") else 0),
                    countOf(y, "global") + (if (hasNext) countOf(ny, "global") else 0),
                    hasNext, y,
                )
            }.getOrNull() ?: return@Thread
            runOnUiThread {
                // Zero totals leave the existing subtitle untouched rather than showing "0 条".
                if (result.cnCount > 0) findViewById<TextView>(R.id.txt_cn_sub).text =
                    "${result.cnCount} 条 · 法定假日 + 调休上班 + 24 节气 + 农历传统节日 + 纪念日"
                if (result.globalCount > 0) findViewById<TextView>(R.id.txt_global_sub).text =
                    "${result.globalCount} 条 · 中国（含 24 节气 · 农历节日）+ 62 国，同日同节日合并为一条"
                if (result.hasNextYear) renderYearLabels(twoYears = true, baseYear = result.baseYear)
            }
        }.start()
    }

    /**
     * Carries the two totals, whether next year was found, and the base year from the worker
     * thread to the UI thread.
     */
    private data class Quadruple(val cnCount: Int, val globalCount: Int, val hasNextYear: Boolean, val baseYear: Int)

    /** twoYears=true 时是「2028–2029」，否则单年「2028」。 */
    private fun renderYearLabels(twoYears: Boolean = false, baseYear: Int = CalendarLinks.displayYear()) {
        /**
         * For base year Y, twoYears gives "Y–(Y+1)". The default call from render() uses
         * CalendarLinks.displayYear() as a single year.
         */
        val range = if (twoYears) "${baseYear}–${baseYear + 1}" else "$baseYear"
        findViewById<TextView>(R.id.txt_cn_title).text = "中国节假日 · $range"
        findViewById<TextView>(R.id.txt_global_title).text = "全球节假日大全 · $range"
    }

    // ── 更新数据 ──────────────────────────
    private fun checkUpdates(manual: Boolean) {
        val btn = findViewById<TextView>(R.id.btn_data)
        // The previous label is restored in the callback, and the button is disabled meanwhile so
        // a second check cannot overlap.
        val old = btn.text
        btn.text = "检查中…"
        btn.isEnabled = false
        UpdateManager.check(this) { r ->
            btn.text = old; btn.isEnabled = true
            // Widgets and the screen are refreshed only when some year's data actually changed. A
            // null message is shown as already up to date, but only for manual checks.
            if (r.updatedYears.isNotEmpty()) {
                Widgets.updateAll(this)   // 新数据当场落到小组件
                render()
            }
            if (manual) toast(r.message ?: "已是最新")
        }
    }

    // ── 更新应用：查最新版本 → 下载 → 系统安装器 ──
    private fun checkApp(manual: Boolean) {
        val b = btnApp()
        // Only a manual check shows the busy state; the automatic one leaves the button alone
        // until the result arrives.
        if (manual) {
            b.text = "检查中…"
            b.isEnabled = false
        }
        Thread {
            // The version lookup runs off the main thread and returns a Result; a failure shows up
            // as null through getOrNull.
            val r = AppUpdate.checkLatest()
            runOnUiThread {
                // The button is first reset to idle, and later branches may override its text.
                b.isEnabled = true
                b.text = "更新应用 · v2.0.10"
                val rel = r.getOrNull()
                if (rel == null) {
                    if (manual) {
                        toast("取不到版本号，已打开下载页，请自行确认是否为最新")
                        AppUpdate.openDownloadPage(this)
                    }
                    return@runOnUiThread
                }
                pending = rel
                if (!AppUpdate.newerThan(rel)) {
                    if (manual) toast("已是最新版本 v2.0.10")
                    return@runOnUiThread
                }
                // 没有安装包地址时：退回打开下载页
                if (rel.url == null) {
                    if (manual) {
                        toast("发现 v${rel.version}，已打开下载页")
                        AppUpdate.openDownloadPage(this)
                    } else {
                        b.text = "发现 v${rel.version} · 去下载"
                    }
                    return@runOnUiThread
                }
                // 有新版且有安装包地址：直接下载，按钮显示进度
                startDownload(rel)
            }
        }.start()
    }

    /**
     * Progress is posted to the UI thread, and values outside 0..100 are ignored so the label
     * never shows an impossible percentage. A null file means failure: lastError, or a fallback
     * when blank, is shown and the browser download page is opened.
     */
    private fun startDownload(rel: AppUpdate.Release) {
        val b = btnApp()
        b.isEnabled = false
        b.text = "下载中…"
        AppUpdate.download(this,
            rel, { p -> runOnUiThread { if (p in 0..100) b.text = "下载 $p%" } },
        ) { file ->
            b.isEnabled = true
            if (file == null) {
                b.text = "更新应用 · v2.0.10"
                val why = AppUpdate.lastError.ifBlank { "网络异常" }
                toast("下载失败（$why），已用浏览器打开下载页")
                AppUpdate.openDownloadPage(this)
            } else {
                b.text = "安装 v${rel.version}"
                AppUpdate.install(this, file)   // 系统装包页，点一下
            }
        }
    }

    /** 启动自动查应用更新：距上次 ≥24h 才查。 */
    private fun shouldAutoCheckApp(): Boolean {
        // The timestamp is written as soon as a check is allowed, before it runs, so even a failed
        // check waits another 86,400,000 ms (24 h). A missing key reads 0, so the first launch
        // always checks.
        val prefs = getSharedPreferences("haoli", MODE_PRIVATE)
        val last = prefs.getLong("app_check", 0L)
        val now = System.currentTimeMillis()
        if (now - last < 86_400_000L) return false
        prefs.edit().putLong("app_check", now).apply()
        return true
    }

    private fun btnApp(): TextView = findViewById(R.id.btn_app)

    // ── 电池白名单（后台刷新可靠性）────────────────────────────
    // 省电策略可能冻结后台，导致小组件不按时刷新；只在用户点击时申请加入白名单。

    private fun isBatteryRestricted(): Boolean {
        // A null PowerManager also counts as restricted.
        val pm = getSystemService(PowerManager::class.java)
        return !(pm != null && pm.isIgnoringBatteryOptimizations(packageName))
    }

    /**
     * The row is visible while the app is subject to battery optimizations. This is evaluated only
     * when onCreate calls it.
     */
    private fun refreshBatteryRow() {
        val row = findViewById<TextView>(R.id.battery_row)
        row.visibility = if (isBatteryRestricted()) View.VISIBLE else View.GONE
        row.setOnClickListener { requestIgnoreBattery() }
    }

    /** 受电池优化限制时弹「引导授权」窗，只弹一次。 */
    private fun maybeShowBatteryHint() {
        // The flag is saved before the finishing check and before the dialog appears, so the hint
        // is offered at most once even if it is dismissed or skipped.
        if (!isBatteryRestricted()) return
        val prefs = getSharedPreferences("haoli_hints", MODE_PRIVATE)
        if (prefs.getBoolean("battery_hinted", false)) return
        prefs.edit().putBoolean("battery_hinted", true).apply()
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("让小组件每天准点刷新")
            .setMessage(
                "手机的省电策略可能会在夜里冻结蚝历，导致小组件停留在昨天的日期。" +
                    "把蚝历加入电池白名单（允许后台运行）可以解决。"
            )
            .setPositiveButton("去设置") { _, _ -> requestIgnoreBattery() }
            .setNegativeButton("以后再说", null)
            .show()
    }

    /** 弹系统「允许忽略电池优化」窗；打不开就退到电池优化列表页。 */
    private fun requestIgnoreBattery() {
        // First tries the per-app request dialog, then the general optimization list. If neither
        // activity can be started, nothing happens.
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + packageName),
        )
        try {
            startActivity(direct)
        } catch (_: Throwable) {
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Throwable) {
                // 连电池优化页都没有的机型，不崩，空操作
            }
        }
    }

    /**
     * Short toast used for every user message on this screen.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /**
     * Runs on each return to the foreground, including right after onCreate, when the date check
     * does not trigger.
     */
    override fun onResume() {
        super.onResume()
        val now = LocalDate.now()
        // A day change while the activity was in the background triggers a full re-render, which
        // resets today.
        if (now != today) render()        // 跨日回来重算
        // 带 pin_widget 启动 → 拉起系统添加小组件弹窗
        intent.getStringExtra("pin_widget")?.let {
            intent.removeExtra("pin_widget")
            runCatching {
                val mgr = AppWidgetManager.getInstance(this)
                if (mgr.isRequestPinAppWidgetSupported) {
                    mgr.requestPinAppWidget(ComponentName(this, Widget4x2Flow::class.java), null, null)
                }
            }
        }
        // 调试钩子：带 preview_date=yyyy-MM-dd（或 clear）时设定/清除小组件的预览日期
        intent.getStringExtra("preview_date")?.let { s ->
            intent.removeExtra("preview_date")
            // "clear" passes null, and an unparsable string also yields null, so either one clears
            // the preview date.
            Widgets.previewDate = if (s == "clear") null else runCatching { LocalDate.parse(s) }.getOrNull()
        }
        // 回到前台时刷新小组件并重排定时刷新
        runCatching { Widgets.updateAll(this) }
        runCatching { WidgetAlarm.schedule(this) }
    }

    private companion object {
        /**
         * ACTION_* values tag pendingCalendarAction; REQ_CALENDAR is the request code matched in
         * onRequestPermissionsResult.
         */
        const val ACTION_IMPORT = 0
        const val ACTION_CLEAR = 1
        const val REQ_CALENDAR = 41
    }
}
