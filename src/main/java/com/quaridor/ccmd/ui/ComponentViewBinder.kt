package com.quaridor.ccmd.ui

import android.view.View
import com.outsitenetworks.citgo.R

/** Tags a view with the component that shows it (read back under view_element_tag). */
object ComponentViewBinder {
    fun bind(component: UiComponent, view: View) {
        view.setTag(R.id.view_element_tag, component)
    }
}
