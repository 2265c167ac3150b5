/*
 * Plays one guide video in a loop and needs no presenter. The argument "index" picks the raw
 * resource named guide plus that index. VideoView lookups go through findViewCached, a lazily
 * built map from view id to view that onDestroyView empties so that views from a destroyed layout
 * are not reused. Playback starts or resumes on every onResume, and callers can pause it with
 * pauseVideo.
 */
package com.mitezo.pantieskt.ui.fragments

import android.net.Uri
import android.view.View
import android.widget.VideoView
import com.mitezo.pantieskt.presenter.BasePresenter
import com.quadalio.sssupersense.R
import java.util.HashMap

class GuideVideoFragment : BaseFragment<Any,BasePresenter<Any>>() {

    override fun createPresenter(): BasePresenter<Any>? {
        return null
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_guide_video
    }

    override fun initListeners() {

    }

    override fun initViews() {
        // getInt already returns 0 for a missing key, and the elvis operator covers absent
        // arguments, so either case selects guide0.
        val index = arguments?.getInt("index") ?: 0
        context?.run {
            val id = resources.getIdentifier("guide$index", "raw", packageName)
            val uri = "android.resource://$packageName/$id"
            findViewCached<VideoView>(R.id.videoView)!!.setVideoURI(Uri.parse(uri))
            // Starting again on completion makes the video loop.
            findViewCached<VideoView>(R.id.videoView)!!.setOnCompletionListener { findViewCached<VideoView>(R.id.videoView)?.start() }
            findViewCached<VideoView>(R.id.videoView)!!.requestFocus()
            // This puts the video's surface above the window's other content.
            findViewCached<VideoView>(R.id.videoView)!!.setZOrderOnTop(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs after the base onResume, so page tracking is reported before playback starts.
        playOrResumeVideo()
    }

    fun pauseVideo() {
        findViewCached<VideoView>(R.id.videoView)?.pause()
    }

    fun playOrResumeVideo() {
        // A missing view gives null rather than false, so control goes to the resume branch, where
        // the safe call does nothing.
        if (findViewCached<VideoView>(R.id.videoView)?.isPlaying == false) {
            findViewCached<VideoView>(R.id.videoView)?.start()
        } else {
            findViewCached<VideoView>(R.id.videoView)?.resume()
        }
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * The first call for an id reads it from getView() and stores it. It returns null, without
     * caching, before the view exists, and the cast is unchecked, so a wrong T fails only where
     * the result is used.
     */
    fun <T : View?> findViewCached(id: Int): T? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache?.get(id)
        if (view == null) {
            view = getView()?.findViewById<View>(id) ?: return null
            viewCache?.put(id, view)
        }
        return view as T?
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Overriding this makes the base onDestroyView clear this class's cache rather than its own.
     */
    override fun clearViewCache() {
        viewCache?.clear()
    }
}
