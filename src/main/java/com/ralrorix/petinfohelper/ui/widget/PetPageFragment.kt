/*
 * Base class for the main pages. onCreateView inflates the subclass layout, applies top insets and
 * injects the pet top bar. It then loads data, renders content, fills the bar and shows or hides
 * the demo banner. onResume and the pet picker repeat the load, render and bind steps. reloadData
 * keeps two lists per kind of data: a real list from PetProfileStore for the current profile, and
 * a display list that falls back to PetDemoPreview when the real list is empty. The bind, set and
 * wire helpers look views up in the current view and do nothing when the view or id is missing.
 */
package com.ralrorix.petinfohelper.ui.widget

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.CareSchedule
import com.ralrorix.petinfohelper.data.HabitCheck
import com.ralrorix.petinfohelper.data.PetGrowthTarget
import com.ralrorix.petinfohelper.data.PetMedCourse
import com.ralrorix.petinfohelper.data.PetMedicalCase
import com.ralrorix.petinfohelper.data.PetMilestone
import com.ralrorix.petinfohelper.data.PetPhoto
import com.ralrorix.petinfohelper.data.PetPrepItem
import com.ralrorix.petinfohelper.data.PetProfile
import com.ralrorix.petinfohelper.data.PetRecord
import com.ralrorix.petinfohelper.ui.common.PetUiDrawables
import com.ralrorix.petinfohelper.ui.profile.PetProfileWizardActivity
import com.ralrorix.petinfohelper.util.PetDemoPreview
import com.ralrorix.petinfohelper.util.PetLocalAnalytics
import com.ralrorix.petinfohelper.util.PetLocalStore
import com.ralrorix.petinfohelper.util.PetProfileStore
import com.ralrorix.petinfohelper.util.SystemBars

/**
 * 主页面 Fragment 基类。承载「顶栏 pet 信息区 / 沉浸式 hero / 系统栏 insets /
 * profile 状态 / 演示数据兜底」等页面共享的逻辑，各页面子类 override：
 *  - layoutRes()
 *  - topBarLayoutRes()            —— 顶部信息区布局
 *  - topBarHostId()               —— pet_top_bar 注入锚点容器 id
 *  - renderContent(view)          —— 把当前 profile + records/schedules/habits/photos 渲染到 UI
 *  - shouldShowPetBar()/applyPageTopInsets(view) —— 是否显示顶栏 / 顶部 insets 处理
 */
abstract class PetPageFragment : Fragment() {

    /** 当前宠物档案，为 null 表示未建档。 */
    var profile: PetProfile? = null
        /**
         * Only this class and subclasses assign it; reloadData replaces it with
         * PetProfileStore.getCurrentProfile() on every reload.
         */
        protected set

    /** 当前档案的真实数据；为空时对应的展示列表用静态预览兜底，但不写入存储。 */
    protected var realRecords: List<PetRecord> = emptyList()
    /**
     * The display list that renderContent and the chart helpers read. It holds the same items as
     * realRecords unless that list is empty, in which case it holds preview data. The other list
     * pairs below follow the same rule.
     */
    protected var records: List<PetRecord> = emptyList()
    protected var realSchedules: List<CareSchedule> = emptyList()
    protected var schedules: List<CareSchedule> = emptyList()
    protected var realHabits: List<HabitCheck> = emptyList()
    protected var habits: List<HabitCheck> = emptyList()
    protected var realPhotos: List<PetPhoto> = emptyList()
    protected var photos: List<PetPhoto> = emptyList()
    protected var realMilestones: List<PetMilestone> = emptyList()
    protected var milestones: List<PetMilestone> = emptyList()

    /**
     * Inflated in onCreateView. The helpers expect optional ids such as content_root, scroll_root,
     * page_column and empty_state inside it.
     */
    protected abstract fun layoutRes(): Int

    /** 子类按 @+id/... 直接 findViewById 取卡片、文字、按钮等 View 进行数据渲染。 */
    protected abstract fun renderContent(view: View)

    /** 是否注入顶部宠物信息栏，默认不显示。 */
    protected open fun shouldShowPetBar(): Boolean = false

    /** 有 pet_hero 时按沉浸式 hero 处理顶部 inset，否则给 scroll_root（缺省为根视图）加系统栏 insets。 */
    protected open fun applyPageTopInsets(view: View) {
        // The hero is found by tag rather than id, so any view tagged pet_hero anywhere in the
        // layout takes this path.
        val hero = view.findViewWithTag<View>("pet_hero")
        if (hero != null) {
            ImmersiveHero.applyTopInset(hero)
            // The hero takes the top inset, so content_root only gets horizontal insets here.
            view.findViewById<View>(R.id.content_root)
                ?.let { SystemBars.applySystemBarInsets(it, horizontal = true) }
            return
        }

        // Layouts without scroll_root pad the whole inflated view instead.
        val root = view.findViewById<View>(R.id.scroll_root)
            ?: view
        SystemBars.applySystemBarInsets(root, top = true, horizontal = true)
    }

    protected fun bindHero(view: View, heroId: Int, imageRes: Int, titleRes: Int, subRes: Int) {
        // A layout without heroId is skipped silently.
        val hero = view.findViewById<View>(heroId) ?: return
        ImmersiveHero.bind(hero, imageRes, getString(titleRes), getString(subRes))
    }

    /**
     * 子类返回顶部「宠物信息栏」的布局资源。基类在 onCreateView 中将其注入
     * topBarHostId() 容器的第一个 child 位置并 tag = "pet_top_bar"，由 bindTopBar 填充内容。
     */
    protected open fun topBarLayoutRes(): Int =
        throw UnsupportedOperationException("请 override topBarLayoutRes() 指定本包的顶部信息区形态")

    /** pet_top_bar 注入的锚点容器 id，默认 R.id.content_root。 */
    protected open fun topBarHostId(): Int = R.id.content_root

    private fun injectPetBar(root: View) {
        // Uses the same check as bindPetBar, so a bar exists only on pages that want one.
        if (!shouldShowPetBar()) return
        val host = root.findViewById<ViewGroup>(topBarHostId()) ?: return
        // The tag check keeps a second call on the same view tree from adding a duplicate bar.
        if (host.findViewWithTag<View>(TAG_TOP_BAR) != null) return
        // The host is passed so the bar gets its layout params, but it is not attached here. Index
        // 0 puts it above the host's existing children.
        val bar = layoutInflater.inflate(topBarLayoutRes(), host, false)
        bar.tag = TAG_TOP_BAR
        host.addView(bar, 0)
    }

    /** 填入当前宠物昵称 / 副标题 / 头像；未建档时显示创建引导。子类可覆盖。 */
    protected open fun bindTopBar(bar: View, p: PetProfile?) {
        // Without a name TextView the whole binding is skipped, including the click listeners.
        val nameTv = bar.findViewById<TextView>(R.id.tv_pet_bar_name) ?: return
        val subTv = bar.findViewById<TextView>(R.id.tv_pet_bar_sub)
        val avatar = bar.findViewById<ImageView>(R.id.iv_pet_bar_avatar)
        val switchBtn = bar.findViewById<TextView>(R.id.btn_pet_bar_switch)

        // With no profile the bar becomes a create prompt, with the placeholder avatar.
        if (p == null) {
            nameTv.text = getString(R.string.pet_bar_create)
            subTv?.text = getString(R.string.wizard_subtitle_1)
            avatar?.let { PetImageLoader.loadLocal(it, PetUiDrawables.petAvatarPlaceholder) }
        } else {
            // A blank name falls back to the default wizard name.
            nameTv.text = p.name.ifBlank { getString(R.string.wizard_default_name) }
            subTv?.text = topBarSubtitle(p)
            avatar?.let {
                if (p.avatar.isNotBlank()) {
                    PetImageLoader.loadCircle(it, p.avatar, PetUiDrawables.petAvatarPlaceholder)
                } else {
                    PetImageLoader.loadLocal(it, PetUiDrawables.petAvatarPlaceholder)
                }
            }
        }
        switchBtn?.text =
            if (p == null) getString(R.string.pet_bar_create) else getString(R.string.pet_bar_switch)
        // Both the whole bar and the switch button open the picker. The picker goes straight to
        // the wizard when no profiles exist.
        bar.setOnClickListener { openPetPicker() }
        switchBtn?.setOnClickListener { openPetPicker() }
    }

    /** 宠物顶栏的副标题：年龄 + 品种 */
    protected open fun topBarSubtitle(p: PetProfile): String {
        // Example: ageText "2y" and breed "Corgi" give "2y · Corgi". A breed alone gives "Corgi".
        // When both are blank, the empty-breed string is returned.
        val sb = StringBuilder()
        if (p.ageText.isNotBlank()) sb.append(p.ageText)
        if (p.breed.isNotBlank()) {
            if (sb.isNotEmpty()) sb.append(" · ")
            sb.append(p.breed)
        }
        return sb.toString().ifBlank { getString(R.string.wizard_breed_empty) }
    }

    /**
     * Only refills a bar that is already there; it never creates one, so injectPetBar must have
     * run on this view tree first.
     */
    protected fun bindPetBar(root: View) {
        if (!shouldShowPetBar()) return
        val host = root.findViewById<ViewGroup>(topBarHostId()) ?: return
        val bar = host.findViewWithTag<View>(TAG_TOP_BAR) ?: return
        bindTopBar(bar, profile)
    }

    protected fun openPetPicker() {
        val profiles = PetProfileStore.profiles
        // With no stored profiles, no sheet is shown and the creation wizard opens directly.
        if (profiles.isEmpty()) {
            startActivity(Intent(requireContext(), PetProfileWizardActivity::class.java))
            return
        }
        val dialog = BottomSheetDialog(requireContext())
        // Inflated with no parent, because setContentView later hands the sheet to the dialog.
        val sheet = layoutInflater.inflate(R.layout.sheet_pet_picker, null, false)
        val list = sheet.findViewById<LinearLayout>(R.id.ll_pet_picker_list)
        // One row per stored profile, in the store's order.
        profiles.forEach { p ->
            val row = layoutInflater.inflate(R.layout.item_pet_picker_row, list, false)
            row.findViewById<TextView>(R.id.tv_picker_name).text =
                p.name.ifBlank { getString(R.string.wizard_default_name) }
            row.findViewById<TextView>(R.id.tv_picker_sub).text =
                buildString {
                    if (p.ageText.isNotBlank()) append(p.ageText)
                    if (p.breed.isNotBlank()) {
                        if (isNotEmpty()) append(" · ")
                        append(p.breed)
                    }
                    if (isEmpty()) append(getString(R.string.wizard_breed_empty))
                }
            val avatar = row.findViewById<ImageView>(R.id.iv_picker_avatar)
            avatar?.let {
                if (p.avatar.isNotBlank()) {
                    PetImageLoader.loadCircle(it, p.avatar, PetUiDrawables.petAvatarPlaceholder)
                } else {
                    PetImageLoader.loadLocal(it, PetUiDrawables.petAvatarPlaceholder)
                }
            }
            row.setOnClickListener {
                // The choice is saved to the store first, so reloadData reads the newly selected
                // profile. The re-render runs only while the fragment still has a view.
                PetProfileStore.setCurrent(p.id)
                dialog.dismiss()
                reloadData()
                view?.let {
                    renderContent(it)
                    bindPetBar(it)
                    bindDemoBanner(it)
                }
            }
            list.addView(row)
        }
        // The new profile is not picked up here; onResume reloads when the fragment comes back.
        sheet.findViewById<TextView>(R.id.btn_pet_picker_create).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(requireContext(), PetProfileWizardActivity::class.java))
        }
        dialog.setContentView(sheet)
        dialog.show()
    }

    protected fun reloadData() {
        profile = PetProfileStore.getCurrentProfile()
        // With no profile pid is empty. Every real list is then empty and every display list comes
        // from the preview.
        val pid = profile?.id ?: ""
        realRecords = if (pid.isBlank()) emptyList() else PetProfileStore.getRecords(pid)
        records = realRecords.ifEmpty { PetDemoPreview.records("tuoruisi") }
        realSchedules = if (pid.isBlank()) emptyList() else PetProfileStore.getSchedules(pid)
        schedules = realSchedules.ifEmpty { PetDemoPreview.schedules("tuoruisi") }
        realHabits = if (pid.isBlank()) emptyList() else PetProfileStore.getHabits(pid)
        habits = realHabits.ifEmpty { PetDemoPreview.habits("tuoruisi") }
        realPhotos = if (pid.isBlank()) emptyList() else PetProfileStore.getPhotos(pid)
        // Photos with a blank url are dropped before the fallback. A pet whose photos all lack
        // urls therefore shows preview photos, while realPhotos still counts them, so demo mode
        // stays off.
        photos = realPhotos.filter { it.url.isNotBlank() }.ifEmpty { PetDemoPreview.photos("tuoruisi") }
        realMilestones = if (pid.isBlank()) emptyList() else PetProfileStore.getMilestones(pid)
        milestones = realMilestones.ifEmpty { PetDemoPreview.milestones("tuoruisi") }
    }

    /**
     * True only when all five real lists are empty. One real item of any kind turns off the banner
     * and lets empty states show, even if other display lists still hold preview data.
     */
    protected fun isShowingDemoData(): Boolean =
        realRecords.isEmpty() && realSchedules.isEmpty() && realPhotos.isEmpty() &&
            realMilestones.isEmpty() && realHabits.isEmpty()

    /**
     * These read PetLocalStore by babyId on each call rather than the cached lists, and they do
     * not affect isShowingDemoData.
     */
    protected fun displayCases(babyId: String): List<PetMedicalCase> =
        PetLocalStore.getCases(babyId).ifEmpty { PetDemoPreview.cases("tuoruisi", babyId) }

    protected fun displayTargets(babyId: String): List<PetGrowthTarget> =
        PetLocalStore.getTargets(babyId).ifEmpty { PetDemoPreview.targets("tuoruisi", babyId) }

    protected fun displayCourses(babyId: String): List<PetMedCourse> =
        PetLocalStore.getCourses(babyId).ifEmpty { PetDemoPreview.courses("tuoruisi", babyId) }

    protected fun displayPrepItems(babyId: String, scene: String): List<PetPrepItem> =
        PetLocalStore.getPrepItems(babyId, scene).ifEmpty { PetDemoPreview.prepItems("tuoruisi", babyId, scene) }

    protected fun bindDemoBanner(root: View) {
        val host = root.findViewById<ViewGroup>(R.id.content_root) ?: return
        val existing = host.findViewWithTag<View>(TAG_DEMO_BANNER)
        // With real data, an existing banner is hidden but kept, so it can be shown again later.
        if (!isShowingDemoData()) {
            existing?.visibility = View.GONE
            return
        }
        val banner = existing ?: run {
            // A banner is only created when content_root is a LinearLayout; otherwise nothing is
            // shown.
            if (host !is LinearLayout) return@run null
            TextView(requireContext()).apply {
                tag = TAG_DEMO_BANNER
                textSize = 12f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(context, R.color.brand_secondary_dark))
                setBackgroundResource(R.drawable.bg_demo_banner)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), 0, dp(16), 0)
                minHeight = dp(36)
                // Placed at index 1 below the injected top bar when there is one, otherwise at the
                // top.
                host.addView(this, if (host.findViewWithTag<View>(TAG_TOP_BAR) != null) 1 else 0)
            }
        }
        // Visibility and text are set on every call, covering both a new banner and a reused one.
        banner?.visibility = View.VISIBLE
        (banner as? TextView)?.text = getString(demoBannerRes())
    }

    /**
     * Converts dp to pixels and truncates. For example, 16 dp at density 2.0 gives 32 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    private fun demoBannerRes(): Int = R.string.trs_demo_banner_title

    /**
     * Points whose timestamp falls before dayStartOffset(-(days - 1)) are dropped; the default of
     * 30 passes -29. The display records are used, so preview records are charted when there are
     * no real ones.
     */
    protected fun bindLineChart(viewId: Int, metric: String, days: Int = 30) {
        val chart = view?.findViewById<PetLineChartView>(viewId) ?: return
        val start = PetLocalAnalytics.dayStartOffset(-(days - 1))
        chart.setData(
            PetLocalAnalytics.metricSeries(records, metric)
                .filter { it.first >= start }
                .map { PetLineChartView.Point(it.first, it.second) }
        )
    }

    protected fun bindDualLineChart(viewId: Int, primaryMetric: String, secondaryMetric: String, days: Int = 30) {
        val chart = view?.findViewById<PetLineChartView>(viewId) ?: return
        val start = PetLocalAnalytics.dayStartOffset(-(days - 1))
        // Both lines share the same start cutoff, so they cover the same time window.
        chart.setData(series(start, primaryMetric))
        chart.setSecondaryData(series(start, secondaryMetric))
    }

    private fun series(startMs: Long, metric: String): List<PetLineChartView.Point> =
        PetLocalAnalytics.metricSeries(records, metric)
            .filter { it.first >= startMs }
            .map { PetLineChartView.Point(it.first, it.second) }

    protected fun bindStatCard(viewId: Int, value: String, label: String, progress: Float = 0f) {
        val card = view?.findViewById<PetStatCardView>(viewId) ?: return
        card.setContent(value, label)
        // Progress is clamped first: 1.4 becomes 1 and -0.2 becomes 0.
        card.setProgress(progress.coerceIn(0f, 1f))
    }

    protected fun bindRing(viewId: Int, value: String, label: String, progress: Float = 0f) {
        view?.findViewById<PetRingProgressView>(viewId)?.apply {
            // Uses the same clamp as bindStatCard, applied before the center text is set.
            setProgress(progress.coerceIn(0f, 1f))
            setCenterText(value, label)
        }
    }

    protected fun bindCountdownRing(viewId: Int, remainingMillis: Long, totalMillis: Long) {
        // The values are passed through unchanged, with no clamp here.
        view?.findViewById<PetRingProgressView>(viewId)?.setCountdownMillis(remainingMillis, totalMillis)
    }

    protected fun bindHeatmap(viewId: Int, counts: Map<String, Int>) {
        val map = view?.findViewById<PetHeatmapView>(viewId) ?: return
        // An empty map is replaced by preview counts. The largest count is passed as the scale, or
        // 0 when no values exist.
        val data = counts.ifEmpty { PetDemoPreview.heatmapCounts("tuoruisi") }
        map.setCounts(data, data.values.maxOrNull() ?: 0)
    }

    protected fun bindTimeline(viewId: Int, nodeCount: Int, hollow: Boolean = false) {
        view?.findViewById<PetTimelineView>(viewId)?.apply {
            // A count of 0 or less becomes 1.
            setNodeCount(nodeCount.coerceAtLeast(1))
            setHollowNodes(hollow)
        }
    }

    protected fun bindTags(
        viewId: Int,
        tags: List<String>,
        selected: Set<String> = emptySet(),
        onToggled: (() -> Unit)? = null
    ) {
        val flow = view?.findViewById<PetTagFlowView>(viewId) ?: return
        flow.setTags(tags, selected)
        // The callback gets no arguments; read the current choice with selectedTags.
        flow.setOnTagToggled { onToggled?.invoke() }
    }

    protected fun selectedTags(viewId: Int): List<String> =
        view?.findViewById<PetTagFlowView>(viewId)?.selectedTags().orEmpty()

    protected fun bindSegmented(viewId: Int, items: List<String>, selected: Int = 0) {
        view?.findViewById<PetSegmentedView>(viewId)?.setItems(items, selected)
    }

    protected fun bindCalendar(viewId: Int, days: Set<String>) {
        view?.findViewById<PetCalendarView>(viewId)?.setMarkedDays(days)
    }

    protected fun bindStepper(
        viewId: Int,
        initial: Float,
        min: Float = 0f,
        max: Float = 100f,
        step: Float = 0.1f,
        unit: String = "",
        onChanged: ((Float) -> Unit)? = null
    ) {
        view?.findViewById<PetStepper>(viewId)?.apply {
            // The bounds, step, unit and listener are set before setValue, so the initial value is
            // applied under the new limits.
            setMinValue(min)
            setMaxValue(max)
            setStep(step)
            setUnit(unit)
            setOnValueChanged(onChanged)
            setValue(initial)
        }
    }

    protected fun bindSync(viewId: Int) {
        view?.findViewById<PetSyncCardView>(viewId)?.refresh()
    }

    protected fun setSectionVisible(viewId: Int, visible: Boolean) {
        view?.findViewById<View>(viewId)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    protected fun setRowValue(viewId: Int, text: String) {
        // Unlike setRowDesc, this also makes the row visible, undoing an earlier GONE.
        view?.findViewById<TextView>(viewId)?.apply { setText(text); visibility = View.VISIBLE }
    }

    protected fun setRowDesc(viewId: Int, text: String) {
        view?.findViewById<TextView>(viewId)?.text = text
    }

    protected fun wireRow(rowId: Int, onClick: () -> Unit) {
        view?.findViewById<View>(rowId)?.setOnClickListener { onClick() }
    }

    protected fun wireRowAction(actionId: Int, onClick: () -> Unit) {
        view?.findViewById<View>(actionId)?.setOnClickListener { onClick() }
    }

    protected fun wireFab(fabId: Int, onClick: () -> Unit) {
        // Uses PetFabButton's own action listener rather than a plain view click listener.
        view?.findViewById<PetFabButton>(fabId)?.setOnActionClick(onClick)
    }

    protected fun profileAgeMonths(): Int {
        val birth = profile?.birthdayMs ?: return 0
        if (birth <= 0) return 0
        // Counts 30-day months with truncation. For example, a birthday 95 days ago gives 95 / 30
        // = 3. A missing birthday or one of zero or less gives 0.
        return ((System.currentTimeMillis() - birth) / (30L * 24 * 3600 * 1000L)).toInt()
    }

    /**
     * FULL swaps the page column for the empty state; INLINE keeps the column visible beside it.
     */
    enum class EmptyMode { FULL, INLINE }

    protected fun setEmptyState(
        visible: Boolean,
        artRes: Int,
        titleRes: Int,
        descRes: Int,
        actionRes: Int,
        mode: EmptyMode = EmptyMode.FULL,
        onAction: (() -> Unit)? = null
    ) {
        val root = view ?: return
        val empty = root.findViewById<PetEmptyStateView>(R.id.empty_state) ?: return
        // Falls back to content_root when the layout has no page_column.
        val column = root.findViewById<View>(R.id.page_column)
            ?: root.findViewById<View>(R.id.content_root)
        empty.bind(artRes, titleRes, descRes, actionRes)
        empty.setOnActionClick(onAction)
        // The empty state never shows in demo mode, because preview lists fill the page then.
        val show = visible && !isShowingDemoData()
        empty.visibility = if (show) View.VISIBLE else View.GONE
        when (mode) {
            EmptyMode.FULL -> column?.visibility = if (show) View.GONE else View.VISIBLE
            EmptyMode.INLINE -> column?.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The order matters. Insets come before injecting the bar, the bar must exist before
        // bindPetBar, and reloadData must run before renderContent so the lists match the current
        // profile.
        val view = inflater.inflate(layoutRes(), container, false)
        applyPageTopInsets(view)
        injectPetBar(view)
        reloadData()
        renderContent(view)
        bindPetBar(view)
        bindDemoBanner(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume picks up profiles created or changed in the wizard.
        reloadAndRender()
    }

    fun reloadAndRender() {
        // Does nothing before onCreateView or after the view is destroyed.
        val view = view ?: return
        reloadData()
        renderContent(view)
        bindPetBar(view)
        bindDemoBanner(view)
    }

    companion object {
        /**
         * Both tags are found with findViewWithTag, so no other view in a page layout may use
         * them.
         */
        const val TAG_TOP_BAR = "pet_top_bar"
        const val TAG_DEMO_BANNER = "demo_banner_injected"
    }
}
