/*
 * Shows a bottom-sheet breed picker in which the user either taps a group chip and then a breed
 * tile, or types to search every breed by name. When the dialog opens, groups load first, the
 * first group is selected, its breeds are loaded, and the current search text is then applied as a
 * filter. All state lives in local variables captured by the nested functions and listeners, so
 * each call to show gets its own copy. Tapping a tile passes it to PetRecentBreeds.remember, then
 * to onPick, and closes the sheet; the unknown button calls onUnknown and closes it.
 */
package com.ralrorix.petinfohelper.ui.common

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.BreedRepository
import com.ralrorix.petinfohelper.net.api.MagCircle
import com.ralrorix.petinfohelper.net.api.MagGroup
import com.ralrorix.petinfohelper.ui.widget.PetImageLoader
import com.ralrorix.petinfohelper.util.PetRecentBreeds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BreedPickerDialog {
    fun show(
        context: Context,
        owner: LifecycleOwner,
        repo: BreedRepository,
        onPick: (MagCircle) -> Unit,
        onUnknown: () -> Unit = {}
    ) {
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_breed_picker, null)
        val search = view.findViewById<EditText>(R.id.et_breed_search)
        val groups = view.findViewById<LinearLayout>(R.id.ll_breed_groups)
        val status = view.findViewById<TextView>(R.id.tv_breed_status)
        val grid = view.findViewById<RecyclerView>(R.id.rv_breed_grid)
        val unknown = view.findViewById<TextView>(R.id.btn_breed_unknown)
        grid.layoutManager = GridLayoutManager(context, 2)

        var rootGroups: List<MagGroup> = emptyList()
        // Stays 0 until loadGroups sets it to the first group's id; chips compare against it to
        // decide which one is highlighted.
        var selectedGroupId: Int = 0
        // Breeds of the selected group, shown whenever the search text is blank.
        var currentCircles: List<MagCircle> = emptyList()
        // Full breed list, fetched on the first non-blank search and reused after that; if the
        // repository returns an empty list, the next search fetches again.
        var allCircles: List<MagCircle> = emptyList()

        // Each submit replaces the whole list and redraws every tile, so there is no diffing
        // between old and new items.
        val breedAdapter = object : RecyclerView.Adapter<BreedVH>() {
            private val items = ArrayList<MagCircle>()
            fun submit(list: List<MagCircle>) {
                items.clear()
                items.addAll(list)
                notifyDataSetChanged()
            }
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BreedVH {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_breed_grid, parent, false)
                return BreedVH(v)
            }
            override fun onBindViewHolder(holder: BreedVH, position: Int) {
                val c = items[position]
                // Order matters: the breed is remembered and handed to onPick before the dialog is
                // dismissed.
                holder.bind(c) {
                    PetRecentBreeds.remember(c)
                    onPick(c)
                    dialog.dismiss()
                }
            }
            override fun getItemCount(): Int = items.size
        }
        grid.adapter = breedAdapter

        // A blank keyword shows the selected group; otherwise all breeds are searched by name. A new
        // keyword cancels the previous search, so a slower earlier fetch never shows stale results.
        var filterJob: Job? = null
        fun applyFilter(keyword: String) {
            filterJob?.cancel()
            filterJob = owner.lifecycleScope.launch {
                if (keyword.isBlank()) {
                    breedAdapter.submit(currentCircles)
                    return@launch
                }
                if (allCircles.isEmpty()) {
                    allCircles = withContext(Dispatchers.IO) { repo.allCircles() }
                }
                // Plain substring match with case ignored, so the keyword "ter" matches "Terrier"
                // and also "Shih Tzu Mix Terrier".
                val filtered = allCircles.filter { it.name.contains(keyword, ignoreCase = true) }
                breedAdapter.submit(filtered)
            }
        }

        // After the group's breeds arrive, the current search text is re-applied, so a non-blank
        // keyword keeps showing search results rather than the new group.
        fun loadCircles(groupId: Int) {
            status.visibility = View.VISIBLE
            status.text = context.getString(R.string.sync_syncing)
            owner.lifecycleScope.launch {
                currentCircles = withContext(Dispatchers.IO) { repo.circles(groupId, false) }
                status.visibility = View.GONE
                applyFilter(search.text?.toString().orEmpty())
            }
        }

        // Rebuilds every chip on each call so that only the chip whose id equals selectedGroupId
        // gets the highlighted background and white text.
        fun bindGroupChips() {
            groups.removeAllViews()
            val inflater = LayoutInflater.from(context)
            rootGroups.forEach { g ->
                val chip = inflater.inflate(R.layout.item_filter_chip, groups, false) as TextView
                chip.text = g.name
                val selected = g.id == selectedGroupId
                chip.setBackgroundResource(if (selected) R.drawable.bg_primary_button else R.drawable.bg_card)
                chip.setTextColor(context.getColor(if (selected) R.color.white else R.color.text_primary))
                chip.setOnClickListener {
                    selectedGroupId = g.id
                    bindGroupChips()
                    // Clearing the text fires afterTextChanged, which briefly shows the previous
                    // group's breeds until loadCircles replaces them.
                    search.text?.clear()
                    loadCircles(g.id)
                }
                groups.addView(chip)
            }
        }

        fun loadGroups() {
            status.visibility = View.VISIBLE
            status.text = context.getString(R.string.sync_syncing)
            owner.lifecycleScope.launch {
                rootGroups = withContext(Dispatchers.IO) { repo.groups(false) }
                // An empty group list is treated as a failure, and the status text becomes a tap
                // target that retries the load.
                if (rootGroups.isEmpty()) {
                    status.text = context.getString(R.string.breed_load_failed)
                    status.setOnClickListener { loadGroups() }
                    return@launch
                }
                selectedGroupId = rootGroups.first().id
                bindGroupChips()
                loadCircles(selectedGroupId)
            }
        }

        search.addTextChangedListener(object : TextWatcher {
            // Every edit reruns the filter, so each keystroke launches its own coroutine.
            override fun afterTextChanged(s: Editable?) = applyFilter(s?.toString().orEmpty())
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        unknown.setOnClickListener {
            onUnknown()
            dialog.dismiss()
        }

        dialog.setContentView(view)
        dialog.show()
        // Loading starts after show, so the syncing status is visible while groups are fetched.
        loadGroups()
    }

    private class BreedVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.iv_breed_icon)
        private val name: TextView = itemView.findViewById(R.id.tv_breed_name)
        fun bind(c: MagCircle, onClick: () -> Unit) {
            name.text = c.name
            PetImageLoader.loadCircle(icon, c.iconUrl, PetUiDrawables.petAvatarPlaceholder)
            // The listener is set again on every bind, so a recycled view always calls the handler
            // for the item it currently shows.
            itemView.setOnClickListener { onClick() }
        }
    }
}
