/*
 * Shared bottom sheets. confirm shows sheet_confirm with a title, a message, a cancel button and
 * an action button; the action closes the sheet and then runs onConfirm.
 */
package com.ralrorix.petinfohelper.ui.common

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrorix.petinfohelper.R

/** 通用底部弹层。 */
object PetSheets {

    /** 二次确认：取消关闭，确认关闭后回调 onConfirm。 */
    fun confirm(
        context: Context,
        title: String,
        message: String,
        actionLabel: String,
        onConfirm: () -> Unit
    ) {
        val dialog = BottomSheetDialog(context)
        val sheet = LayoutInflater.from(context).inflate(R.layout.sheet_confirm, null, false)
        sheet.findViewById<TextView>(R.id.tv_confirm_title).text = title
        sheet.findViewById<TextView>(R.id.tv_confirm_message).text = message
        sheet.findViewById<TextView>(R.id.btn_confirm_ok).apply {
            text = actionLabel
            setOnClickListener {
                dialog.dismiss()
                onConfirm()
            }
        }
        sheet.findViewById<TextView>(R.id.btn_confirm_cancel).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(sheet)
        dialog.show()
    }
}
