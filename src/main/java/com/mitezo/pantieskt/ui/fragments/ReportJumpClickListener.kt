/*
 * Click handler for the day view's report row. It opens ReportDateActivity with type 2, the day's
 * startTime as date and its id as taskId, and starts it through the fragment so the result returns
 * to ViewByDayFragment.onActivityResult under REQUEST_CODE_REPORT.
 */
package com.mitezo.pantieskt.ui.fragments

import android.content.Context
import android.content.Intent
import android.view.View
import com.mitezo.pantieskt.beans.BodyDailyUIData
import com.mitezo.pantieskt.ui.activities.ReportDateActivity

class ReportJumpClickListener(
    private val context: Context,
    private val data: BodyDailyUIData,
    private val fragment: ViewByDayFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {

        val intent = Intent(context, ReportDateActivity::class.java)
        intent.putExtra("type", 2)
        intent.putExtra("date", data.startTime)
        intent.putExtra("taskId", data.id)
        fragment.startActivityForResult(intent, ViewByDayFragment.REQUEST_CODE_REPORT)
    }

}
