/*
 * Shows a bottom sheet where the user writes feedback and an optional contact. Submit trims the
 * content and rejects it when empty or longer than MAX_CONTENT_LENGTH, with an inline error. It
 * then sends FeedbackRequest(content, contact) through FeedbackRepository in the view lifecycle
 * scope, with the button disabled. Success toasts and dismisses; failure toasts and re-enables the
 * button so the user can retry. Callers open the sheet through the companion show().
 */
package com.ralrorix.petinfohelper.ui.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.FeedbackRepository
import com.ralrorix.petinfohelper.net.api.FeedbackRequest
import com.ralrorix.petinfohelper.net.base.BusinessResult
import kotlinx.coroutines.launch

/** 意见反馈——底部抽屉。 */
class FeedbackDialog : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_feedback, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val etContent = view.findViewById<EditText>(R.id.et_feedback_content)
        val etContact = view.findViewById<EditText>(R.id.et_feedback_contact)
        val btnSubmit = view.findViewById<TextView>(R.id.btn_submit_feedback)
        btnSubmit.setOnClickListener {
            val content = etContent.text?.toString()?.trim().orEmpty()
            if (content.isEmpty()) {
                etContent.error = getString(R.string.feedback_empty_error)
                return@setOnClickListener
            }
            if (content.length > MAX_CONTENT_LENGTH) {
                etContent.error = getString(R.string.feedback_too_long_error)
                return@setOnClickListener
            }
            val contact = etContact.text?.toString()?.trim().orEmpty()
            btnSubmit.isEnabled = false
            btnSubmit.setText(R.string.feedback_submitting)
            viewLifecycleOwner.lifecycleScope.launch {
                val result = FeedbackRepository().submit(FeedbackRequest(content, contact))
                if (!isAdded) return@launch
                if (result is BusinessResult.Success) {
                    Toast.makeText(requireContext(), R.string.feedback_success, Toast.LENGTH_SHORT).show()
                    dismiss()
                } else {
                    Toast.makeText(requireContext(), R.string.feedback_failed, Toast.LENGTH_SHORT).show()
                    btnSubmit.isEnabled = true
                    btnSubmit.setText(R.string.feedback_submit)
                }
            }
        }
    }

    companion object {
        private const val TAG = "FeedbackDialog"
        /** feedback_too_long_error 中写明的上限。 */
        private const val MAX_CONTENT_LENGTH = 500

        fun show(fm: FragmentManager) {
            // A sheet already attached under the same tag means a repeated tap returns here.
            if (fm.findFragmentByTag(TAG) != null) return
            FeedbackDialog().show(fm, TAG)
        }
    }
}
