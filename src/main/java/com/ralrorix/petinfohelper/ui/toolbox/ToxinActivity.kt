/*
 * Lists every toxin guide from PetNutritionStore as an inflated row showing its name, level,
 * species and action. The screen is laid out edge to edge and has a back button that finishes it.
 */
package com.ralrorix.petinfohelper.ui.toolbox

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.util.PetNutritionStore
import com.ralrorix.petinfohelper.util.SystemBars

class ToxinActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before the content is set, and then bar insets are applied to
        // the content root so rows are not drawn under the system bars.
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_toxin)
        val root: View = findViewById(android.R.id.content)
        SystemBars.applySystemBarInsets(root, true, true, true)
        findViewById<ImageView>(R.id.btn_toxin_back).setOnClickListener { finish() }
        val list = findViewById<LinearLayout>(R.id.ll_toxin_list)
        PetNutritionStore.toxinGuides.forEach { item ->
            val view = layoutInflater.inflate(R.layout.item_toxin_row, list, false)
            view.findViewById<TextView>(R.id.tv_toxin_name).text = item.name
            view.findViewById<TextView>(R.id.tv_toxin_level).text = item.level
            view.findViewById<TextView>(R.id.tv_toxin_species).text = item.species
            view.findViewById<TextView>(R.id.tv_toxin_action).text = item.action
            list.addView(view)
        }
    }
}
