package com.quaridor.ccmd.ui

import app.actiondata.JsonData
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.quaridor.ccmd.data.tools.DataTools

/**
 * ReferenceElement
 *
 * Displays the component that the element's dynamic reference resolves to in the static content.
 */

internal class ReferenceElement
/**
 * Constructor which creates the reference element.
 */
(data: JsonData, parent: UiComponent) : UiComponent(data, parent) {

    // the current reference contained in the component
    private var referenceKey = ""
    // The current component contained in the reference
    private var childElement: UiComponent? = null
    // The current data pushed to the component
    private var currentData: JsonData? = null

    /**
     * Constructor which creates the reference element.
     */
    init {
        // Initial key only; resolveReference replaces it whenever originalData holds "reference".
        referenceKey = data.getString("reference")
    }

    /**
     * Method to refresh the view when there is a change in conditions or the data changes. Sets up the childElement
     * based off of the reference and creates the view.
     */
    private fun refreshReferencedView() {
        // Does nothing until createView has set viewWrapper.
        val wrapper = viewWrapper ?: return
        val currentActivity = activity ?: return
        val container = wrapper.view as ViewGroup

        // get data
        val childJson = resolveReference(originalData)
        // An unresolved reference keeps any previous child and view in place.
        if (childJson.isEmpty()) {
            return
        }
        val childData = JsonData(childJson)

        // create and parse child element
        childElement = UiComponent.create(childData, parent)

        childElement?.setAnalyticsTag(analyticsTag)

        // create view
        val view: View = childElement!!.createView(currentActivity, currentData)

        // clear container
        if (container.childCount > 0) {
            // The container holds only the current child's view.
            container.removeAllViews()
        }

        // attach view to container
        container.addView(view)
    }

    /**
     * Method to find the child component from the reference
     */
    private fun resolveReference(data: JsonData): String {
        if (data.has("reference")) {
            referenceKey = data.getString("reference")
        }

        // get reference from table
        val reference = if (referenceKey.length > 0) DataTools.handleExpressionEvaluation(referenceKey, null) else ""

        // evaluate binding to get the final reference value
        val key = "|~ StaticContent.DynamicReference.Container.DynamicReferenceContainer.$reference.value ~|"
        val newReference = DataTools.handleExpressionEvaluation(key, null)

        // If the dynamic reference cannot be resolved return nothing
        if (newReference.isEmpty()) { return "" }

        // evaluate static content to get the child component's data
        val value = "|~ StaticContent.$newReference ~|"

        // return the child component's data
        return DataTools.handleExpressionEvaluation(value, null)
    }

    /**
     * Method to determine if a binding has been updated and needs to call update.
     */
    override fun matchesBinding(binding: String): Boolean {
        // call to super
        var retVal = super.matchesBinding(binding)

        // if the reference defined for the child matches the binding, it needs update
        val bindingElements = binding.split(".")
        // Uses data, not originalData. This is a substring test on the binding's first segment, so
        // binding "Offers.list" matches any reference containing "Offers". split always returns at
        // least one element.
        if (!TextUtils.isEmpty(data.getString("reference"))) {
            val dataBinding = data.getString("reference")
            if (dataBinding.contains(bindingElements[0])) {
                retVal = true
            }
        }

        return retVal
    }

    /**
     * Method to find a component by a given name. ReferenceElement will work the same as a ComponentGroup where
     * if the call to findByName is not a container type, it will go through each child until it finds it.
     */
    override fun findByName(name: String?, searchedElements: HashSet<String>): UiComponent? {
        // find the name by going through the childElement and getting the child component if it is a component group
        val retVal: UiComponent?
        if (childElement == null) return super.findByName(name, searchedElements)

        // A container child is searched through its children, and any other child delegates its
        // own search.
        if (childElement!!.isContainer) {
            val componentGroup = childElement as ComponentGroup
            retVal = componentGroup.findChildByName(name, searchedElements)
        } else {
            retVal = childElement?.findByName(name, searchedElements)
        }

        return retVal
    }

    /**
     * Nothing to refresh: the child is built in createView.
     */
    override fun refreshText() {
    }

    /**
     * Create and return the view for this component.
     */
    override fun createView(activity: CcmdActivity?, previousData: JsonData?): View {
        currentData = previousData
        val container = PercentLinearLayout(this.activity, null)
        container.layoutParams = PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        container.orientation = LinearLayout.VERTICAL

        // create wrapper view for container
        viewWrapper = ViewWrapper(container, this)

        // Must follow the viewWrapper assignment, or refreshReferencedView returns without building
        // the child.
        refreshReferencedView()

        // parse data
        pushData(previousData)

        return viewWrapper!!.view
    }

    /**
     * Method which passes on behavior to the child component when a page is unavailable.
     */
    override fun onPageUnavailable(pageId: String?) {
        super.onPageUnavailable(pageId)

        // Retries resolution when no child exists yet, since an earlier refresh may have resolved
        // nothing.
        if (childElement == null) {
            refreshReferencedView()
        }

        if (childElement != null) {
            childElement!!.onPageUnavailable(pageId)
        }
    }

    /**
     * Method to set analytics tag. Set the analytics tag and update the view given the new tag
     */
    override fun setAnalyticsTag(parentCurrentBinding: String) {
        // super
        super.setAnalyticsTag(parentCurrentBinding)

        // refresh view
        refreshReferencedView()
    }
}
