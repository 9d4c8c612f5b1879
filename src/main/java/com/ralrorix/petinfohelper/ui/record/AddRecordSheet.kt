/*
 * Shows a bottom sheet where the user types a memo record. Tapping save trims the text and, if
 * nothing is left, shows an inline error on the field. Otherwise it hands the text to
 * PetMemoStore.addRecord, shows a toast and dismisses the sheet. Callers open the sheet through
 * the companion show(), not by creating it directly.
 */
package com.ralrorix.petinfohelper.ui.record

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.util.PetMemoStore

/**
 * 新增一条记录——底部抽屉。
 */
class AddRecordSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_add_record, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val et = view.findViewById<EditText>(R.id.et_record_content)
        view.findViewById<View>(R.id.btn_save_record).setOnClickListener {
            // Null text becomes an empty string, and whitespace-only input such as "   " trims to
            // empty, so both are rejected below.
            val content = et.text?.toString()?.trim().orEmpty()
            if (content.isEmpty()) {
                et.error = getString(R.string.records_empty_input_error)
                return@setOnClickListener
            }
            PetMemoStore.addRecord(content)
            Toast.makeText(requireContext(), R.string.records_saved, Toast.LENGTH_SHORT).show()
            dismiss()
        }
    }

    companion object {
        private const val TAG = "AddRecordSheet"
        fun show(fm: FragmentManager) {
            // A sheet already attached under the same tag means rapid repeated taps return here
            // instead of stacking a second sheet.
            if (fm.findFragmentByTag(TAG) != null) return
            AddRecordSheet().show(fm, TAG)
        }
    }
}
