/*
 * Shows the user's nickname and round avatar, and links to the profile, device, tips, help, data,
 * update and settings screens. initViews wires the menu clicks and draws a placeholder avatar, and
 * then initListeners shows the progress bar and asks MePresenter for the user info. The presenter
 * reports back through onGetUserInfoSuccess, which this fragment implements as UserInfoCallback;
 * it hides the progress bar and either shows the info or a toast. Coming back from the edit screen
 * redraws the header from UserStore, and coming back from the update screen with RESULT_OK
 * switches MainActivity to its home tab.
 */
package com.mitezo.pantieskt.ui.fragments

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.mitezo.pantieskt.beans.UserInfo
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.MePresenter
import com.mitezo.pantieskt.ui.activities.AppAndDeviceUpdateActivity
import com.mitezo.pantieskt.ui.activities.DeviceConnectActivity
import com.mitezo.pantieskt.ui.activities.EditUserInfoActivity
import com.mitezo.pantieskt.ui.activities.HealthTipsActivity
import com.mitezo.pantieskt.ui.activities.HelpCenterActivity
import com.mitezo.pantieskt.ui.activities.MainActivity
import com.mitezo.pantieskt.ui.activities.MoreSettingsActivity
import com.mitezo.pantieskt.ui.activities.UserDataActivity
import com.mitezo.pantieskt.callback.UserInfoCallback
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.fragment_me_layout.*

class UserProfileFragment : BaseFragment<UserInfoCallback, MePresenter>(),
    UserInfoCallback {

    companion object {
        /**
         * These two codes tell onActivityResult which launched screen has returned.
         */
        val editRequestCode: Int = 101
        val updateRequestCode: Int = 102
    }

    override fun createPresenter(): MePresenter = MePresenter()

    // Glide shows the placeholder while loading, on a load error, and when icon is null
    // (fallback), always cropped to a circle.
    private fun showUserInfo(response: UserInfo) {
        userNameTv.text = response.nickname
        Glide.with(avatarIv)
            .load(response.icon)
            .placeholder(R.mipmap.avatar_placeholder)
            .error(R.mipmap.avatar_placeholder)
            .fallback(R.mipmap.avatar_placeholder)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(avatarIv)

    }

    // Safe calls let a late callback run without failing once the view is gone.
    fun hideLoading() {
        progressBar?.hide()
    }

    fun showLoading() {
        progressBar?.show()
    }

    // On failure the presenter's error text is shown, or the default string if there is none; a
    // success with a null response only hides the progress bar.
    override fun onGetUserInfoSuccess(success: Boolean, response: UserInfo?, error: String?) {
        hideLoading()
        if (!success) {
            Toast.makeText(context, error ?: getString(R.string.settings_userinfo_default_fail_msg), Toast.LENGTH_SHORT)
                .show()
            return
        }

        response?.let {
            showUserInfo(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handled whatever the result code is; it rereads the cached info instead of fetching
        // again, and leaves the header unchanged if the cache is empty.
        if (editRequestCode == requestCode) {
            UserStore.getUserInfo()?.let { info ->
                showUserInfo(info)
            }
        } else if (updateRequestCode == requestCode && resultCode == Activity.RESULT_OK) {
            // The is check also covers a null activity.
            activity.let {
                if (it is MainActivity) {
                    it.selectHomeTab()
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_me_layout
    }

    override fun initViews() {
        // header
        editUserInfoLayout.setOnClickListener {
            val intent = Intent(context, EditUserInfoActivity::class.java)
            // Started for a result so that coming back refreshes the header.
            startActivityForResult(intent, editRequestCode)
        }

        deviceList.setOnClickListener {
            val intent: Intent = Intent(context, DeviceConnectActivity::class.java)
            startActivity(intent)
        }
        itemTips.setOnClickListener {
            val intent: Intent = Intent(context, HealthTipsActivity::class.java)
            startActivity(intent)

        }
        itemHelpCenter.setOnClickListener {
            val intent: Intent = Intent(context, HelpCenterActivity::class.java)
            startActivity(intent)

        }
        itemMyInfo.setOnClickListener {
            val intent: Intent = Intent(context, UserDataActivity::class.java)
            startActivity(intent)

        }
        itemUpdate.setOnClickListener {
            val intent: Intent = Intent(context, AppAndDeviceUpdateActivity::class.java)
            // Started for a result so that an OK return can switch to the home tab.
            startActivityForResult(intent, updateRequestCode)
        }
        itemMore.setOnClickListener {
            val intent: Intent = Intent(this@UserProfileFragment.context, MoreSettingsActivity::class.java)
            startActivity(intent)
        }

        // Draws the round placeholder right away, so the avatar isn't empty before the user info
        // arrives.
        Glide.with(avatarIv)
            .load(R.mipmap.avatar_placeholder)
            .placeholder(R.mipmap.avatar_placeholder)
            .error(R.mipmap.avatar_placeholder)
            .fallback(R.mipmap.avatar_placeholder)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(avatarIv)


    }

    override fun initListeners() {
        // The progress bar stays visible until onGetUserInfoSuccess hides it.
        showLoading()
        this.presenter?.getUserInfo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
