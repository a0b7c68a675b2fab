/*
 * Shows a full-screen grid of media items from a SourceDataManager, lets the user check pictures
 * and audio or open a camera or preview screen, and hands the chosen items back through a
 * callback. A headless OpenActivityFragment is added when the view is built and removed on
 * dismiss; camera and preview results come back through it into onActivityResultListener. Each
 * bound cell queues a thumbnail load on AlbumLoaderManager's work handler and falls back to the
 * origin handler when no bitmap comes back. The scroll state, a shared message counter and
 * per-holder message codes let pending loads be cancelled on recycle and redone once scrolling
 * stops.
 */
package com.dh.usdk.support.ualbum.view

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dh.usdk.support.ualbum.R
import com.dh.usdk.support.ualbum.common.IntentBundle
import com.dh.usdk.support.ualbum.common.ObjectWrapperForBinder
import com.dh.usdk.support.ualbum.common.SpaceItemDecoration
import com.dh.usdk.support.ualbum.common.dip2px
import com.dh.usdk.support.ualbum.common.formatTimeS
import com.dh.usdk.support.ualbum.common.getDefaultBitmap
import com.dh.usdk.support.ualbum.common.getMinScreenWidth
import com.dh.usdk.support.ualbum.common.getScreenWidth
import com.dh.usdk.support.ualbum.common.gone
import com.dh.usdk.support.ualbum.common.onClick
import com.dh.usdk.support.ualbum.common.show
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager

/**
 * The callback gets the chosen items and the state of the original checkbox, or null and false
 * when the user backs out.
 */
class UAlbumDialog(private val data: SourceDataManager, val activity: Activity, private val callback: (List<SourceData>?, Boolean) -> Unit) : Dialog(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen) {
    /**
     * Shared counter for Message.what codes; each load request takes a new value, so a holder's
     * code names only its own pending request.
     */
    var index = 0
    /**
     * True from a drag until the list goes idle; settling leaves it unchanged. While true, failed
     * thumbnail loads are dropped instead of retried from the origin path.
     */
    var isScrolling = false
    private var openActivityFragment = OpenActivityFragment()
    private val perWidth: Int
    private var recyclerView: RecyclerView? = null
    private var mAdapter: ContentAdapter? = null
    private var firstShowPosition: Int = 0
    private var lastShowPosition: Int = 0
    private var isSelectOriginView: CheckBox? = null
    companion object{
        const val IMAGE_PADDING = 5
    }
    /**
     * Result code TAKE_PHOTO_CODE hands back the captured item as a one-item list with the
     * original flag true and closes the dialog. PREVIEW_REQUEST_CODE syncs the previewed item's
     * checked state.
     */
    private var onActivityResultListener: (requestCode: Int, result: Int, resultData: Intent?) -> Unit = { _, result, resultData ->
        if (result == UAlbumCameraActivity.TAKE_PHOTO_CODE) {
            (resultData?.getBundleExtra(UAlbumCameraActivity.RESULT_DATA)?.get(UAlbumCameraActivity.RESULT_KEY) as? ObjectWrapperForBinder)?.run {
                (data as? SourceData)?.let {
                    callback(mutableListOf(it), true)
                    dismiss()
                }
            }
        } else if (result == OpenActivityFragment.PREVIEW_REQUEST_CODE) {
            mAdapter?.dealPreviewData(resultData)
        }
    }

    init {
        // One cell width: a third of the smaller screen side, less padding on both sides. If that
        // side is 1080 px and dip2px(5) gives 15, then 1080 / 3 - 30 = 330.
        perWidth = activity.getMinScreenWidth() / 3 - dip2px(IMAGE_PADDING, activity.applicationContext) * 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ualbum_pop_grid_control)
        initView()
    }

    private fun initView() {
        // The listener must be in the fragment's arguments before the fragment is added, because
        // results from startActivityForResult are routed through it. The fragment is removed again
        // on dismiss.
        openActivityFragment.arguments = IntentBundle.create(OpenActivityFragment.RESULT_KEY, onActivityResultListener)
        isSelectOriginView = findViewById(R.id.cb_yt)
        activity.fragmentManager
                .beginTransaction()
                .add(openActivityFragment, "camera_fragment")
                .commitAllowingStateLoss()
        setOnDismissListener {
            activity.fragmentManager
                    .beginTransaction()
                    .remove(openActivityFragment)
                    .commitAllowingStateLoss()
        }
        recyclerView = findViewById(R.id.control_grid)
        // Span count is the current screen width over a padded cell. With the numbers above, 1080
        // / 360 gives 3 columns; a 1920 px landscape width gives 5, since the division drops the
        // remainder.
        recyclerView?.layoutManager = GridLayoutManager(activity.applicationContext, activity.getScreenWidth() / (perWidth +  dip2px(IMAGE_PADDING, activity.applicationContext)* 2))
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // GridLayoutManager extends LinearLayoutManager, so this cast holds for the
                // manager set above.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                firstShowPosition = layoutManager.findFirstVisibleItemPosition()
                lastShowPosition = layoutManager.findLastVisibleItemPosition()
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        isScrolling = false
                        Log.d("ualbum4", "开始同步 $firstShowPosition - $lastShowPosition")
                        // When the list comes to rest, the loader side gets the visible range;
                        // items whose holder no longer shows their image reload through
                        // onShowingAndStopListener.
                        data.notifyListStopMessage(firstShowPosition, lastShowPosition)
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        isScrolling = true
                    }
                }
            }
        })
        recyclerView?.addItemDecoration(SpaceItemDecoration(dip2px(IMAGE_PADDING, activity.applicationContext)))
        mAdapter = ContentAdapter(data, perWidth, openActivityFragment)
        recyclerView?.adapter = mAdapter
        findViewById<View>(R.id.quit).onClick {
            quit()
        }
        findViewById<View>(R.id.tip_text).onClick {
            finish()
        }
    }

    /**
     * Closes first, then reports the checked items in list order with the original flag; closing
     * also clears the origin queue and removes the fragment.
     */
    private fun finish() {
        dismiss()
        val newList = ArrayList<SourceData>()
        mAdapter?.data?.forEach {
            if (it.isChecked) {
                newList.add(it)
            }
        }
        callback(newList, isSelectOriginView?.isChecked ?:false)
    }

    private fun toast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens the camera through the same fragment the adapter was given, so the photo result
     * reaches onActivityResultListener.
     */
    private fun onCameraClick(adapter: ContentAdapter): () -> Unit = {
        adapter.openActivityFragment.openCamera(activity)
    }

    private fun quit() {
        callback(null, false)
        dismiss()
    }

    override fun dismiss() {
        super.dismiss()
        // Drops any queued origin-path loads so nothing keeps loading for a closed dialog.
        AlbumLoaderManager.getInstance().originTasksQueue.clear()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        quit()
    }

    /**
     * Inner class, so it shares index, isScrolling, activity and toast with the dialog.
     */
    inner class ContentAdapter(val data: List<SourceData>, private val perWidth: Int, val openActivityFragment: OpenActivityFragment) : RecyclerView.Adapter<ContentAdapter.ViewHolder>() {
        /**
         * Cancels the holder's pending messages on both handlers by its code and marks its
         * LoadData interrupted, so a late result is not applied to a reused view.
         */
        override fun onViewRecycled(viewHolder: ViewHolder) {
            super.onViewRecycled(viewHolder)
            val oldWhat = viewHolder.what
            if (oldWhat != null) {
                AlbumLoaderManager.getInstance().mWorkHandler.removeMessages(oldWhat)
                AlbumLoaderManager.getInstance().mLoadOriginWorkHandler.removeMessages(oldWhat)
            }
            viewHolder.loadData?.let {
                it.sourceData?.resetData()
                it.isInterrupt = true
            }
            viewHolder.what = 0
            viewHolder.loadData = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ViewHolder(if (viewType == Type.CAMERA.value) {
                    LayoutInflater.from(parent.context).inflate(R.layout.ualbum_pop_grid_item_photo, parent, false)
                } else {
                    LayoutInflater.from(parent.context).inflate(R.layout.ualbum_pop_grid_item, parent, false)
                })

        override fun getItemViewType(position: Int) = data[position].type.value

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val currentData = data[position]
            // Listeners are reassigned below on every bind, so each SourceData calls back only
            // into the holder that bound it last.
            currentData.resetData()
            when (currentData.type) {
                Type.PIC, Type.AUDIO -> {
                    val vCover = holder.view.findViewById<TextView>(R.id.v_cover)
                    // The cover is shown while the item is not clickable.
                    vCover.visibility = if (currentData.clickable) View.GONE else View.VISIBLE
                    val showView = holder.view.findViewById<ImageView>(R.id.grid_img)
                    showView.onClick {
                        if (currentData.clickable) {
                            // A clickable item that is the only checked one cannot be unchecked;
                            // the user gets a toast instead. A non-clickable item opens the
                            // preview with its current checked state.
                            if (currentData.isChecked && data.find { it.isChecked && it != currentData }==null) {
                                toast("最少要选择一张")
                            } else {
                                holder.view.findViewById<CheckBox>(R.id.grid_checkbox).toggle()
                            }
                        } else {
                            openActivityFragment.openPreviewActivity(activity, currentData.originPath, currentData.isChecked)
                        }

                    }
                    showView.setImageBitmap(getDefaultBitmap(holder.view.context))
                    val clickView = holder.view.findViewById<CheckBox>(R.id.grid_checkbox)
                    // Taps anywhere in the checkbox's parent layout are passed on to the checkbox.
                    holder.view.findViewById<RelativeLayout>(R.id.rl_checkbox_parent).setOnClickListener {
                        clickView.performClick()
                    }
                    // Lets dealPreviewData push a checked state from the preview screen into the
                    // visible checkbox.
                    currentData.onDataChangeListener = { newData ->
                        clickView.isChecked = newData.isChecked
                    }
                    currentData.onShowingAndStopListener = {
                        // reload when this holder no longer shows the item's image
                        if (!holder.path.equals(currentData.originPath)) {
                            holder.loadData?.let {
                                it.isInterrupt = true
                            }
                            loadImage(currentData, holder, showView, false)
                        }
                    }
                    // For an item that is not clickable, box and data are forced back to unchecked.
                    clickView.setOnCheckedChangeListener { _, isChecked ->
                        if (currentData.clickable) {
                            currentData.isChecked = isChecked
                            vCover.visibility = if (currentData.clickable) View.GONE else View.VISIBLE
                        } else {
                            currentData.isChecked = false
                            clickView.isChecked = false
                        }

                    }
                    currentData.onNotifyClickStateChange = { clickable ->
                        vCover.visibility = if (clickable) View.GONE else View.VISIBLE
                    }
                    // Set after the change listener, so a restored state also passes through the
                    // clickable check above.
                    clickView.isChecked = currentData.isChecked
                    if (currentData.type == Type.PIC) {
                        // Only audio items show a duration; picture items hide the time label.
                        holder.view.findViewById<View>(R.id.time_text).gone()
                    } else {
                        val timeText = holder.view.findViewById<TextView>(R.id.time_text)
                        timeText.show()
                        timeText.text = formatTimeS(currentData.during)
                    }
                    loadImage(currentData, holder, showView, false)
                }
                Type.CAMERA -> {
                    holder.view.onClick (onCameraClick(this))
                }
                else -> {

                }
            }
        }

        /**
         * Queues a thumbnail request on the work handler and records its path, code and LoadData
         * on the holder, so recycling can cancel it and the stop listener can tell whether it
         * still matches.
         */
        fun loadImage(currentData: SourceData, holder: ViewHolder, showView: ImageView, loadFromOriginPath: Boolean) {
            val mWorkHandler = AlbumLoaderManager.getInstance().mWorkHandler
            index++
            val message = Message.obtain(mWorkHandler, index,
                    LoadData(currentData.originPath,
                            holder.absoluteAdapterPosition,
                            holder.view.context,
                            perWidth,
                            currentData
                    ) { bitmap, loadData ->
                        if (bitmap == null) {
                            // During a drag (and when not loading from the origin path), a failed
                            // load is abandoned and holder.path is cleared, so the idle
                            // notification reloads it.
                            if (isScrolling && !loadFromOriginPath) {//滑动状态就忽略，等滑完了再说
                                holder.path = null
                                currentData.loadFinish(false)
                            } else {
                                // Otherwise the same LoadData is sent to the origin handler under
                                // a new code, stored on the holder so recycling can remove that
                                // message as well.
                                currentData.loadState = SourceData.LoadState.LOADING
                                Message.obtain(AlbumLoaderManager.getInstance().mLoadOriginWorkHandler,
                                        ++index,
                                        holder.loadData).run {
                                    holder.what = this.what
                                    AlbumLoaderManager.getInstance().mLoadOriginWorkHandler.sendMessage(this)
                                }
                            }
                        } else {
                            // The holder may have been rebound while loading; the bitmap is shown
                            // only if its position still equals the one captured in the request.
                            if (holder.absoluteAdapterPosition == loadData.position) {//得到的图属于当前正在显示的holder
                                showView.setImageBitmap(bitmap)
                                currentData.loadFinish(true)
                            }
                        }
                    })
            holder.loadData = message.obj as LoadData
            holder.path = currentData.originPath
            holder.what = message.what
            AlbumLoaderManager.getInstance().mWorkHandler.sendMessage(message)
        }

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var path: String? = null
            var what: Int? = null
            var loadData: LoadData? = null
        }

        /**
         * Reads the preview result's path and checked extras, finds the first item with that path
         * and updates it; a missing path or no matching item changes nothing. Without a checked
         * extra the item keeps its current state.
         */
        fun dealPreviewData(data: Intent?) {
            data?.getStringExtra("img_path")?.let { originPath ->
                val sourceData = this.data.find {
                    originPath == it.originPath
                }
                if (sourceData == null) return@let
                sourceData.isChecked = data.getBooleanExtra("checked", sourceData.isChecked)
                sourceData.onDataChangeListener?.invoke(sourceData)
            }
        }
    }
}
