/*
 * Hosts AgendaFragment full screen, with a back button that finishes. The fragment is added only
 * on a fresh start; after recreation the FragmentManager restores it in the container.
 */
package com.ralrorix.petinfohelper.ui.toolbox

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import com.ralrorix.petinfohelper.R
import com.ralrorix.petinfohelper.util.SystemBars

/** 打理清单页：承载 [AgendaFragment]。 */
class CareAgendaActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_care_agenda)
        // The agenda's own hero takes the top inset, so the container only keeps clear of the bottom
        // and side bars; the back button floating over the hero moves down by the top inset.
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.care_agenda_container), bottom = true, horizontal = true)
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.btn_care_agenda_back), top = true)
        findViewById<View>(R.id.btn_care_agenda_back).setOnClickListener { finish() }
        if (savedInstanceState == null) {
            supportFragmentManager.commit { add(R.id.care_agenda_container, AgendaFragment()) }
        }
    }
}
