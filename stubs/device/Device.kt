/*
 * The phone's part, shared by the start and the tests: starts the site stand-in and points the app
 * at it (haoli.origin), registers the provider stand-ins, and runs the app's background threads to
 * their end while the main looper delivers what they post.
 */
package com.telviren.haoli.stubs

import android.os.Looper
import android.provider.CalendarContract
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

object Device {

    /** One site per class loader: SiteConfig reads haoli.origin once, when it is first used. */
    val site: SiteServer by lazy {
        SiteServer(File("stubs/site/www")).also { System.setProperty("haoli.origin", it.origin) }
    }

    lateinit var calendar: CalendarProviderStub
    lateinit var media: MediaStoreStub

    fun registerProviders() {
        calendar = Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        media = Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
    }

    /** Site and providers, before the app starts. */
    fun boot() {
        site
        registerProviders()
    }

    /**
     * Idles the main looper until every thread started since [before] has ended and the looper
     * has nothing left to run, or until [timeoutMs] passes.
     */
    fun settle(before: Set<Thread> = emptySet(), timeoutMs: Long = 20_000) {
        val end = System.currentTimeMillis() + timeoutMs
        val main = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            main.idle()
            val busy = Thread.getAllStackTraces().keys.any { it.isAlive && !it.isDaemon && it !in before && it.name.startsWith("Thread-") }
            if (!busy && main.isIdle) {
                main.idle()
                if (main.isIdle) return
            }
            Thread.sleep(20)
        }
    }

    fun threads(): Set<Thread> = Thread.getAllStackTraces().keys.toSet()

    /** Every visible text under [v], in order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
