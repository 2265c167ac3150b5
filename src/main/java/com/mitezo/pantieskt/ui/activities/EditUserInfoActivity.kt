/*
 * Lets the user held in UserStore change their avatar and nickname, and takes results back through
 * the ProfileCallback methods that EditUserInfoPresenter calls. The avatar path runs in this
 * order: a tap requests storage and camera permissions, and a full grant opens the Matisse picker.
 * onActivityResult then copies the chosen image into the cache directory on an IO coroutine, Luban
 * compresses it, uCrop crops it to a square, and the crop goes to presenter.updateAvatar as
 * Base64. The name path starts EditUserNameActivity and passes the returned name to
 * presenter.updateUserName. Each request shows the progress bar, and the matching completion
 * callback hides it.
 */
package com.mitezo.pantieskt.ui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.mitezo.pantieskt.callback.ProfileCallback
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.EditUserInfoPresenter
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.FileUtil
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import com.yalantis.ucrop.UCrop
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import java.io.File
import kotlinx.android.synthetic.main.activity_edit_user_info.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import kotlin.coroutines.CoroutineContext

class EditUserInfoActivity : BaseMvpActivity<ProfileCallback, EditUserInfoPresenter>(),
    ProfileCallback, CoroutineScope {
    /**
     * onActivityResult tells results apart only by these codes, so they must stay distinct from
     * each other and from UCrop.REQUEST_CROP.
     */
    companion object {
        val TAG: String = "EditUserInfoActivity"
        val REQUEST_PICK_IMAGE = 100
        val REQUEST_EDIT_NAME = 102
    }

    private fun openImagePicker() {
        // Allows a single JPEG, PNG, BMP or WEBP image, or a new camera shot. The capture
        // authority must match a FileProvider declared for the app. The chosen Uri comes back to
        // onActivityResult under REQUEST_PICK_IMAGE.
        Matisse.from(this)
            .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP, MimeType.WEBP))
            .showSingleMediaType(true)
            .countable(true)
            .capture(true)
            .captureStrategy(
                CaptureStrategy(false, "com.quadalio.sssupersense.fileprovider")
            )
            .maxSelectable(1)
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .thumbnailScale(0.85f)
            .imageEngine(GlideEngine())
            .forResult(REQUEST_PICK_IMAGE)
    }

    private fun startCrop(uri: Uri) {
        // A nanoTime prefix keeps each crop output distinct from earlier crops and from the copied
        // and compressed files in the same directory.
        val fileName = System.nanoTime().toString() + "_crop.jpg"
        // This is the same directory that clearCacheFiles empties, so the crop is deleted after an
        // upload or a failure. The internal cache is used when there is no external cache.
        val saveDir = externalCacheDir ?: cacheDir
        val destinationFile = File(saveDir, fileName)

        val options = UCrop.Options().apply {
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setHideBottomControls(true)
            setCircleDimmedLayer(true)
            setShowCropFrame(false)
            setShowCropGrid(false)
        }

        // Forces a 1:1 crop that is scaled to at most 150x150 px. The result arrives in
        // onActivityResult under UCrop.REQUEST_CROP.
        UCrop.of(uri, Uri.fromFile(destinationFile))
            .withAspectRatio(1.0f, 1.0f)
            .withMaxResultSize(150, 150)
            .withOptions(options)
            .start(this)
    }

    private fun requestStoragePermissions() {
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
        val neededPermissions = ArrayList<String>()
        // every permission is requested, whatever the check returns
        for (per in permissions) {
            ContextCompat.checkSelfPermission(this, per)
            neededPermissions.add(per)
        }
        if (neededPermissions.isNotEmpty()) {
            // The request reuses REQUEST_PICK_IMAGE as its code. The answer is handled in
            // onRequestPermissionsResult, which opens the picker.
            ActivityCompat.requestPermissions(this, neededPermissions.toTypedArray(), REQUEST_PICK_IMAGE)
        }
    }

    /**
     * Deletes every file directly under the cache directory that the avatar path writes to. This
     * removes the copied original, Luban's compressed output and the crop, along with anything
     * else stored there.
     */
    private fun clearCacheFiles() {
        val baseDir = externalCacheDir ?: cacheDir
        val files = baseDir.listFiles()
        for (file in files) {
            if (file.exists()) {
                file.delete()
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_edit_user_info

    override fun initViews() {
        StatusBarUtil.setTranslucent(this, true)
        val height = StatusBarUtil.getStatusBarHeight(this)
        // When a height is known, the spacer view is sized to the status bar so the content sits
        // below the translucent bar. A height of 0 keeps the layout's own size.
        if (height > 0) {
            SuperSenseLogger.logD(TAG, "status bar height: $height")
            val params = spaceView.layoutParams as RelativeLayout.LayoutParams
            params.height = height
            spaceView.layoutParams = params
        }
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        val userInfo = UserStore.getUserInfo()
        // With no stored user the dialog's OK button closes the screen. The click listeners below
        // are still attached.
        if (userInfo == null) {
            MessageDialog().apply {
                setTitle(this@EditUserInfoActivity.getString(R.string.message_dialog_default_title))
                setMessage("获取用户信息失败")
                setOkButton(this@EditUserInfoActivity.getString(R.string.msg_dialog_ok)) {
                    finish()
                }
            }.show(supportFragmentManager, "")
        } else {
            userNameTv.text = UserStore.getUserInfo()?.nickname
        }
        changeAvatarLayout.setOnClickListener {
            requestStoragePermissions()
        }

        changeUserNameLayout.setOnClickListener {
            val i = Intent(this@EditUserInfoActivity, EditUserNameActivity::class.java)
            startActivityForResult(i, REQUEST_EDIT_NAME)
        }
        // The fallback image covers a null icon, the placeholder shows while loading, and the
        // error image shows on a failed load. All three use the default avatar, cropped to a
        // circle.
        Glide.with(avatarIv)
            .load(UserStore.getUserInfo()?.icon)
            .placeholder(R.mipmap.default_avatar)
            .error(R.mipmap.default_avatar)
            .fallback(R.mipmap.default_avatar)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(avatarIv)
    }

    override fun createPresenter(): EditUserInfoPresenter {
        return EditUserInfoPresenter()
    }

    override fun onUpdateAvatarCompleted(success: Boolean, msg: String?) {
        // Hides the progress shown before updateAvatar was called, whether or not the update
        // succeeded.
        hideProgress()
        if (success) {
            Toast.makeText(this, "修改头像成功", Toast.LENGTH_SHORT).show()
            Glide.with(avatarIv)
                .load(UserStore.getUserInfo()?.icon)
                .placeholder(R.mipmap.default_avatar)
                .error(R.mipmap.default_avatar)
                .fallback(R.mipmap.default_avatar)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(avatarIv)
            // The cached image files are only removed on success. On failure they are kept until a
            // later clean-up.
            clearCacheFiles()
        } else {
            // A null message from the presenter falls back to a fixed failure text.
            showMessageDialog(message = msg ?: "修改头像失败")
        }
    }

    override fun onUpdateUserNameCompleted(success: Boolean, msg: String?) {
        hideProgress()
        if (success) {
            Toast.makeText(this, "修改用户名成功", Toast.LENGTH_SHORT).show()
            userNameTv.text = UserStore.getUserInfo()?.nickname
        } else {
            showMessageDialog(message = msg ?: "修改用户名失败")
        }
    }

    override fun initData() {
    }

    fun isToolbarEnabled() = true

    /**
     * Activity coroutines run on Dispatchers.Default unless a launch names another dispatcher.
     * Cancelling this scope in onDestroy stops a copy job that is still running.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    fun showProgress() {
        progressBar?.show()
    }

    fun hideProgress() {
        progressBar?.hide()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            // Only the first Uri is used, which matches maxSelectable(1). An empty list leaves the
            // screen unchanged, with no progress bar shown.
            val selectedUris = Matisse.obtainResult(data)
            SuperSenseLogger.logD("Matisse", "mSelected: $selectedUris")
            if (selectedUris.isNotEmpty()) {
                showProgress()
                val saveDir = externalCacheDir?.absolutePath ?: cacheDir.absolutePath
                // A millisecond timestamp names the copy. Luban writes its compressed output into
                // the same saveDir, so clearCacheFiles later removes both.
                val saveFile = File(saveDir, System.currentTimeMillis().toString() + ".jpeg")
                SuperSenseLogger.logD(EditUserInfoActivity.TAG, "save path: " + saveFile.absolutePath)
                // copy the picked image, compress it on the main thread, then crop it
                launch(Dispatchers.IO) {
                    // A picked file that is gone or no longer readable counts as a null stream.
                    val imgIS = try { contentResolver.openInputStream(selectedUris[0]) } catch (e: Exception) { null }
                    // A null stream or a failed copy ends the job here with the upload failure
                    // dialog, and no compression or crop.
                    if (imgIS == null || !FileUtil.copyStream(imgIS, saveFile)) {
                        withContext(Dispatchers.Main) {
                            hideProgress()
                            showMessageDialog(message = "图片上传失败")
                        }
                    } else {
                        // Luban is built and launched from the main thread because its listener
                        // hides the progress bar, shows dialogs and starts the crop activity.
                        withContext(Dispatchers.Main) {
                            Luban.with(this@EditUserInfoActivity)
                                .load(saveFile)
                                .ignoreBy(2048)
                                .setTargetDir(saveDir)
                                .setCompressListener(object : OnCompressListener {
                                    override fun onStart() {
                                    }

                                    override fun onSuccess(file: File?) {
                                        hideProgress()
                                        SuperSenseLogger.logD(TAG, "compress: ${file?.absolutePath}")
                                        val uri = Uri.fromFile(file)
                                        // The progress bar is hidden before the crop screen opens.
                                        // It is shown again only once the crop has produced Base64
                                        // to upload.
                                        startCrop(uri)
                                    }

                                    override fun onError(e: Throwable?) {
                                        hideProgress()
                                        e?.let {
                                            SuperSenseLogger.recordException(TAG, it as Exception)
                                        }
                                        SuperSenseLogger.recordError(TAG, "图片转换失败")
                                        showMessageDialog(message = "图片上传失败")
                                    }
                                }).launch()
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_EDIT_NAME && resultCode == RESULT_OK) {
            // The name is read from the newUserName extra. A missing extra or an empty string is
            // rejected before any progress is shown, but a name of only spaces passes through.
            val newName = data?.getStringExtra("newUserName")
            if (newName.isNullOrEmpty()) {
                showMessageDialog(message = "用户名为空")
                return
            }
            showProgress()
            presenter?.updateUserName(newName)
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // Only RESULT_OK and UCrop.RESULT_ERROR are handled. Any other result, such as a
            // cancelled crop, shows nothing and leaves the cached files in place.
            if (resultCode == RESULT_OK) {
                val imgUri = data?.let {
                    UCrop.getOutput(it)
                }
                SuperSenseLogger.logD(TAG, "crop img uri: $imgUri")
                if (imgUri == null) {
                    SuperSenseLogger.recordError(TAG, "图片转换失败, result uri is null")
                    showMessageDialog(message = "图片上传失败")
                    clearCacheFiles()
                    return
                }
                // A null or empty encoding aborts the upload just like a missing output Uri: both
                // paths report failure and empty the cache.
                val base64Avatar = CommonUtil.imageToBase64(imgUri)
                if (base64Avatar.isNullOrEmpty()) {
                    SuperSenseLogger.recordError(TAG, "图片转换失败")
                    showMessageDialog(message = "图片上传失败")
                    clearCacheFiles()
                    return
                }
                showProgress()
                presenter?.updateAvatar(base64Avatar)
            } else if (resultCode == UCrop.RESULT_ERROR) {
                data?.let {
                    SuperSenseLogger.recordException(TAG, UCrop.getError(it) as Exception)
                }
                showMessageDialog(message = "图片上传失败")
                clearCacheFiles()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Takes the first result that is not PERMISSION_GRANTED. For example, [0, -1, 0] yields -1
        // and shows the tips dialog. An empty array yields null, and then the picker opens.
        val errorPerCode = grantResults.find {
            it != PackageManager.PERMISSION_GRANTED
        }
        if (errorPerCode != null) {
            SuperSenseLogger.logD(TAG, "get storage or camera permission fail")
            showMessageDialog(
                message = getString(R.string.no_storage_or__camera_permission_tips)
            )
        } else {
            SuperSenseLogger.logD(TAG, "get storage or camera permission success")
            openImagePicker()
        }
    }
}
