package com.quaridor.ccmd.ui

import android.view.View
import com.outsitenetworks.citgo.R

/**
 * Binds a component onto the view that shows it: tags the view with the component (read back
 * under view_element_tag) and shows the component's visibility (hidden keeps its space,
 * collapsed gives it up).
 */
object ComponentViewBinder {
    fun bind(component: UiComponent, view: View) {
        view.setTag(R.id.view_element_tag, component)
        view.visibility = when (component.visibility.toString()) {
            "HIDDEN" -> View.INVISIBLE
            "COLLAPSED" -> View.GONE
            else -> View.VISIBLE
        }
    }
}
