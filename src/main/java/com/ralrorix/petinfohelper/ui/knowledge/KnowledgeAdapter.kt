/*
 * Lists knowledge articles as cards with title, summary, category tag and reading time, and reports
 * a tapped article through onClick. The caller pushes data with submit, which replaces the whole
 * list and redraws every row.
 */
package com.ralrorix.petinfohelper.ui.knowledge

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.data.LocalKnowledge

class KnowledgeAdapter(
    private val onClick: (LocalKnowledge.Article) -> Unit,
) : RecyclerView.Adapter<KnowledgeAdapter.VH>() {

    private val items = mutableListOf<LocalKnowledge.Article>()

    fun submit(newItems: List<LocalKnowledge.Article>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_knowledge, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.tv_knowledge_title)
        private val summary: TextView = itemView.findViewById(R.id.tv_knowledge_summary)
        private val tag: TextView = itemView.findViewById(R.id.tv_knowledge_tag)
        private val readingTime: TextView = itemView.findViewById(R.id.tv_knowledge_reading_time)

        fun bind(article: LocalKnowledge.Article) {
            title.text = article.title
            summary.text = article.summary
            tag.text = article.categoryName
            readingTime.text = itemView.context.getString(R.string.knowledge_reading_time, article.readingMinutes)
            // Set again on every bind, so a recycled row reports the article it shows now.
            itemView.setOnClickListener { onClick(article) }
        }
    }
}
