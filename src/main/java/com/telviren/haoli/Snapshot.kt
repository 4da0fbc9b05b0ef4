package com.telviren.haoli

import java.time.LocalDate

/**
 * 今日摘要 —— 展示所需的全部状态。
 * @property date       公历日期
 * @property weekday    星期
 * @property lunar      完整农历，如 "戊寅年 三月初三"
 * @property mode       展示模式：节日 / 节点 / 普通
 * @property bigDay     大字号日期（阿拉伯数字）
 * @property bigMonth   大字号月份（阿拉伯数字）
 * @property headline   节点/节日标题，如 "清明节"
 * @property dateLine   日期补充行，如 "04/05 星期日"
 * @property statusLine 状态行
 * @property termName   节气名
 * @property termDay    节点/假期内天数
 * @property holidayIndex/holidayTotal 节日内"第n天/共m天"
 * @property next       下一个节点预告
 * @property yearOfficial  年份是否含官方法定放假
 * @property todayNames  今日名称列表（可多个）
 * @property nextNames   下一节点的名称
 * @property allToday    今日全部名称（不按地域过滤）
 * @property allRegions  有至少一个节日的地域数
 * @property allNextDate 下一个"有节日"日期
 * @property allNextNames 下一个节日日的名称
 * @property allNextDays  距它相差天数
 */
data class Snapshot(
    val date: LocalDate,
    val weekday: String,
    val lunar: String,
    val mode: Mode,
    val bigDay: Int,
    val bigMonth: Int,
    val headline: String?,
    val dateLine: String,
    val statusLine: String?,
    val termName: String?,
    val termDay: Int?,
    val holidayIndex: Int?,       // 假期：第几天
    val holidayTotal: Int?,       // 假期：共几天
    val next: Next?,
    val yearOfficial: Boolean,
    val todayNames: List<String> = emptyList(),
    val nextNames: List<String> = emptyList(),
    val allToday: List<String> = emptyList(),
    val allRegions: Int = 0,
    val allNextDate: LocalDate? = null,
    val allNextNames: List<String> = emptyList(),
    val allNextDays: Long = 0,
) {
    /** 今日除首项外的其余同一天事件。 */
    val alsoToday: List<String> get() = todayNames.drop(1)
    enum class Mode { PLAIN, NODE, HOLIDAY }

    data class Next(val name: String, val days: Long, val date: LocalDate, val note: String?) {
        val daysText: String get() = when (days) {
            // Only exactly 1 and 2 get words. A zero or negative count falls through to the
            // number, so 0 gives "0 天后".
            1L -> "明天"; 2L -> "后天"; else -> "$days 天后"
        }

        /** 大号数字：2 天内用"明天"/"后天"，更远只呈现数字本身。 */
        val daysNumber: String get() = when (days) {
            // Past two days only the digits are returned, so 5 gives "5". Callers pair it with
            // showUnit to decide whether "天" follows.
            1L -> "明天"; 2L -> "后天"; else -> days.toString()
        }

        /** 数字旁是否还要带"天"做量词：仅 ≥3 天才带。 */
        val showUnit: Boolean get() = days > 2

        /**
         * There is no zero padding, so April 5 gives "4/5", not "04/05".
         */
        val shortDate: String get() = "${date.monthValue}/${date.dayOfMonth}"

        val rangeText: String get() {
            val md = "${date.monthValue}/${date.dayOfMonth}"
            // A blank or whitespace-only note counts as absent, so the text never ends with a
            // dangling " · " separator.
            return if (note.isNullOrBlank()) md else "$md · $note"
        }
    }
}
