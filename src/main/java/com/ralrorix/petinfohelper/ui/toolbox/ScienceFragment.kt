/*
 * Shows the encyclopedia tab, where a season chip row and a category tag group narrow the local
 * article list, and two views open the toxin lookup. renderContent wires everything for a view.
 * bindSeasonFilters, bindCategoryTags and applyFilters share the two selection fields. Each chip
 * or tag change writes a field and calls applyFilters, which resubmits the list, updates the
 * counters and toggles the empty state. resetFilters clears both fields and redraws all three.
 */
package com.ralrorix.petinfohelper.ui.toolbox

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.LocalKnowledge
import com.ralrorix.petinfohelper.ui.knowledge.ArticleSheet
import com.ralrorix.petinfohelper.ui.knowledge.KnowledgeAdapter
import com.ralrorix.petinfohelper.ui.main.MainActivity
import com.ralrorix.petinfohelper.ui.widget.PetEmptyStateView
import com.ralrorix.petinfohelper.ui.widget.PetPageFragment
import com.ralrorix.petinfohelper.util.SeasonalCareEngine

/** 百科标签页：季节/分类筛选的文章列表 + 毒物速查入口。 */
class ScienceFragment : PetPageFragment() {

    /**
     * Starts at the current season's short label, and bindSeasonFilters highlights a chip only
     * when its label equals this value exactly.
     */
    private var selectedSeasonFilter: String = SeasonalCareEngine.detectCurrentSeason().shortLabel
    private var selectedCategories: Set<String> = emptySet()
    /**
     * Kept across renderContent calls so the adapter is built once and reattached to a recreated
     * RecyclerView.
     */
    private var adapter: KnowledgeAdapter? = null

    override fun layoutRes(): Int = R.layout.fragment_science

    override fun renderContent(view: View) {
        // One listener serves both the card and the button, so either one opens ToxinActivity.
        val openToxin = View.OnClickListener {
            startActivity(Intent(requireContext(), ToxinActivity::class.java))
        }
        view.findViewById<View>(R.id.card_science_toxin)?.setOnClickListener(openToxin)
        view.findViewById<View>(R.id.btn_sci_open_toxin)?.setOnClickListener(openToxin)
        val recycler = view.findViewById<RecyclerView>(R.id.rv_sci_articles)
        if (adapter == null) {
            adapter = KnowledgeAdapter { article -> ArticleSheet.show(childFragmentManager, article) }
        }
        if (recycler.layoutManager == null) {
            recycler.layoutManager = LinearLayoutManager(requireContext())
        }
        // The identity check avoids setting the same adapter again on repeat renders.
        if (recycler.adapter !== adapter) recycler.adapter = adapter
        bindSeasonFilters(view)
        bindCategoryTags(view)
        applyFilters(view)
    }

    private fun bindSeasonFilters(view: View) {
        val filters = listOf(
            R.id.chip_sci_all to "全部",
            R.id.chip_sci_spring to "春",
            R.id.chip_sci_summer to "夏",
            R.id.chip_sci_autumn to "秋",
            R.id.chip_sci_winter to "冬",
        )
        // Chips missing from the layout are skipped instead of failing.
        filters.forEach { (id, label) ->
            val chip = view.findViewById<TextView>(id) ?: return@forEach
            val select = selectedSeasonFilter == label
            chip.setBackgroundResource(if (select) R.drawable.bg_segment_on else R.drawable.bg_segment_off)
            chip.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (select) R.color.white else R.color.brand_primary_dark,
                ),
            )
            // Rebinding the whole row moves the highlight. Tapping 夏 gives it bg_segment_on and
            // white text, and the other four go back to the off style.
            chip.setOnClickListener {
                selectedSeasonFilter = label
                bindSeasonFilters(view)
                applyFilters(view)
            }
        }
    }

    private fun bindCategoryTags(view: View) {
        val labels = LocalKnowledge.categories.map { it.name }
        bindTags(R.id.w_trs_sc_tag, labels, selectedCategories) {
            // Reads the tag group's current selection instead of tracking single toggles.
            selectedCategories = selectedTags(R.id.w_trs_sc_tag).toSet()
            applyFilters(view)
        }
    }

    private fun applyFilters(view: View) {
        val total = LocalKnowledge.articles.size
        val filtered = LocalKnowledge.filterArticles(selectedSeasonFilter, selectedCategories)
        adapter?.submit(filtered)
        view.findViewById<TextView>(R.id.tv_sci_filter_count)?.text =
            getString(R.string.trs_sci_count_fmt, filtered.size, total)
        // The ratio is guarded against an empty store, and 3 of 12 articles gives 0.25.
        bindStatCard(R.id.w_trs_sc_offline, "${filtered.size} / $total 篇", getString(R.string.trs_sc_offline_title),
            if (total > 0) filtered.size.toFloat() / total else 0f)

        // The list hides exactly when the empty state below shows.
        view.findViewById<RecyclerView>(R.id.rv_sci_articles)?.visibility =
            if (filtered.isEmpty()) View.GONE else View.VISIBLE
        view.findViewById<PetEmptyStateView>(R.id.empty_state)?.apply {
            bind(
                illustrationRes = R.drawable.img_empty_tab,
                titleRes = R.string.trs_sci_empty_title,
                hintRes = R.string.trs_sci_empty_hint,
                actionRes = R.string.trs_sci_empty_reset,
            )
            setOnActionClick { resetFilters(view) }
            visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Restores 全部 and no categories, then rebinds both selectors so their highlights match. If the
     * host is MainActivity, it is then asked to select the science tab.
     */
    private fun resetFilters(view: View) {
        selectedSeasonFilter = "全部"
        selectedCategories = emptySet()
        bindSeasonFilters(view)
        bindCategoryTags(view)
        applyFilters(view)
        (activity as? MainActivity)?.selectTab(R.id.tab_science)
    }
}
