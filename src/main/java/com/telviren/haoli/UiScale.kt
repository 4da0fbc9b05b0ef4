package com.telviren.haoli

import android.content.Context

/** 界面缩放辅助：读取系统字号倍率。 */
object UiScale {

    /** 系统字号倍率；取不到时按 1.0 处理。 */
    fun fontScale(context: Context): Float =
        runCatching { context.resources.configuration.fontScale }.getOrDefault(1f)

    /** 系统字号 ≥ 115% 视为处于较大档位。 */
    fun compact(context: Context): Boolean = fontScale(context) >= 1.15f
}
