package com.telviren.haoli

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun launchShowsTodayHead() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val head = a.findViewById<TextView>(R.id.txt_today_head).text.toString()
        val d = LocalDate.now()
        assertTrue(head, head.startsWith("${d.monthValue}月${d.dayOfMonth}日 周"))
    }
}
