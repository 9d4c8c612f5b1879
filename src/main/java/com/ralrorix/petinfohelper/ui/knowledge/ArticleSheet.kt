/*
 * Shows one knowledge article in a bottom sheet: title, category and season tag, reading time and
 * one paragraph per body entry. The article travels in the fragment arguments field by field, so
 * the sheet shows the same text after recreation, including a title the caller changed. The
 * acknowledge button only dismisses.
 */
package com.ralrorix.petinfohelper.ui.knowledge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.LocalKnowledge

/** 科普文章详情——底部抽屉。 */
class ArticleSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_article, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when the sheet has no arguments, so it must be created through
        // show(), which always sets them.
        val args = requireArguments()
        // A missing key gives null here, which leaves the title empty rather than failing.
        view.findViewById<TextView>(R.id.tv_article_title).text = args.getString(ARG_TITLE)
        view.findViewById<TextView>(R.id.tv_article_tag).text = args.getString(ARG_TAG)
        // getInt returns 0 when the key is absent, so the reading time then shows 0 minutes.
        view.findViewById<TextView>(R.id.tv_article_reading_time).text =
            getString(R.string.knowledge_reading_time, args.getInt(ARG_MINUTES))
        val body = view.findViewById<LinearLayout>(R.id.ll_article_body)
        // Paragraph views are added to a freshly inflated layout each time, so recreation does not
        // duplicate them; a missing list adds none.
        args.getStringArrayList(ARG_BODY).orEmpty().forEach { paragraph ->
            body.addView(TextView(requireContext()).apply {
                text = paragraph
                textSize = 15f
                setLineSpacing(0f, 1.3f)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                // A 12dp bottom gap in pixels, truncated: density 2.0 gives 24 px and 1.5 gives
                // 18.
                setPadding(0, 0, 0, (12 * resources.displayMetrics.density).toInt())
            })
        }
        view.findViewById<View>(R.id.btn_article_acknowledge).setOnClickListener { dismiss() }
    }

    /**
     * show() writes these keys and onViewCreated reads them, so both sides must use the same
     * constants.
     */
    companion object {
        private const val TAG = "ArticleSheet"
        private const val ARG_TITLE = "title"
        private const val ARG_TAG = "tag"
        private const val ARG_MINUTES = "minutes"
        private const val ARG_BODY = "body"

        fun show(fm: FragmentManager, article: LocalKnowledge.Article) {
            if (fm.findFragmentByTag(TAG) != null) return
            ArticleSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, article.title)
                    // Category and season are joined into one line, so categoryName "A" and
                    // seasonTag "B" show "A · B".
                    putString(ARG_TAG, "${article.categoryName} · ${article.seasonTag}")
                    putInt(ARG_MINUTES, article.readingMinutes)
                    // The body is copied into an ArrayList because putStringArrayList accepts only
                    // that type.
                    putStringArrayList(ARG_BODY, ArrayList(article.body))
                }
            }.show(fm, TAG)
        }
    }
}
