package com.syvonix.lib.applet.main

import android.view.ViewGroup
import com.syvonix.lib.applet.page.PageHost
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The applet's pages on the screen, the top one last, in [layout]; tells its listeners when a
 * page is added. Used on the UI thread.
 */
class PageManager(private val activity: FinAppHomeActivity, private val layout: ViewGroup) {

    interface OnPageChangedListener {
        fun onPageAdded(page: PageHost)

        fun onPageRemoved(page: PageHost)

        /** [page] was added, and [topPage] is now the top page. */
        fun onPageChanged(page: PageHost, topPage: PageHost)
    }

    private val pages = mutableListOf<PageHost>()
    private val listeners = CopyOnWriteArrayList<OnPageChangedListener>()
    /**
     * Ids start at 1 and are never reused, so 0 never names a page.
     */
    private var nextViewId = 1

    fun addOnPageChangedListener(listener: OnPageChangedListener) {
        // A listener added twice is told once.
        listeners.addIfAbsent(listener)
    }

    fun getTopPage(): PageHost? = pages.lastOrNull()

    fun getPage(viewId: Int): PageHost? = pages.find { it.viewId == viewId }

    /** Opens the page at [url] on top. */
    fun addPage(url: String): PageHost {
        val page = PageHost(activity, nextViewId++, url)
        // Added to the layout last, so it draws above the earlier pages.
        layout.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        pages.add(page)
        // Loaded once it is in the layout and the list, so getTopPage() returns it while it loads.
        page.load()
        listeners.forEach { it.onPageAdded(page) }
        // The new top page is refreshed once it is laid out.
        listeners.forEach { it.onPageChanged(page, page) }
        page.post(PageRunnable(page))
        return page
    }
}
