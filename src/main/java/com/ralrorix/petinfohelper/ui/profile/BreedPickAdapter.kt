/*
 * Lists MagCircle entries by name and reports a tapped entry through onPick. The caller pushes
 * data with submit, which replaces the whole list and redraws every row; an empty list shows no
 * rows.
 */
package com.ralrorix.petinfohelper.ui.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.net.api.MagCircle

class BreedPickAdapter(
    private val onPick: (MagCircle) -> Unit,
) : RecyclerView.Adapter<BreedPickAdapter.VH>() {

    /**
     * submit copies the caller's entries into this list, so later changes to the caller's list
     * show only after another submit.
     */
    private val items = mutableListOf<MagCircle>()

    fun submit(newItems: List<MagCircle>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_breed_pick, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tv_breed_name)
        fun bind(circle: MagCircle) {
            nameView.text = circle.name
            // The listener is set again on every bind, so a recycled row reports the entry it
            // shows now, not its earlier one.
            itemView.setOnClickListener { onPick(circle) }
        }
    }
}
