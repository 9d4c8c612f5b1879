/*
 * Shows a non-cancelable privacy consent dialog: two link texts open the in-app web page screen, a
 * checkbox gates the agree button, and each button closes the dialog before running its caller's
 * callback. Because setCancelable(false) blocks back presses and outside taps, only the two
 * buttons can end it.
 */
package com.ralrorix.petinfohelper.ui.privacy

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.ui.webview.WebViewActivity

/** 隐私引导对话框 */
object PrivacyGuideDialog {

    /**
     * @param onAgreed 点击同意按钮时回调
     * @param onDisagreed 点击不同意按钮时回调
     */
    fun show(
        activity: Activity,
        onAgreed: () -> Unit,
        onDisagreed: () -> Unit,
    ) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_guide, null)

        // 隐私政策链接 → 内置WebView
        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(activity, "https://agreements.example/agreement/APP_ID/privacy", activity.getString(R.string.privacy_policy_title))
        }
        // 用户协议链接 → 内置WebView
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(activity, "https://agreements.example/agreement/APP_ID/user", activity.getString(R.string.user_agreement_title))
        }

        val cbAgree = view.findViewById<CheckBox>(R.id.cb_agree)
        // The button follows the checkbox only after the first change; until then it keeps
        // whatever enabled state the layout gives it.
        val btnAgree = view.findViewById<Button>(R.id.btn_agree)
        // 勾选同意后才可点击同意按钮
        cbAgree.setOnCheckedChangeListener { _, isChecked ->
            btnAgree.isEnabled = isChecked
        }

        // The button listeners below capture this dialog, so it must be created before they are
        // set.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(false)
            .create()

        // Dismissing first means the dialog is already gone if onAgreed opens another screen or
        // finishes the activity.
        btnAgree.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }

        // Found as a plain View, because only a click listener is needed.
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.show()
    }
}
