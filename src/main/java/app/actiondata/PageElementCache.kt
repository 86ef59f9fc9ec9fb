package app.actiondata

import com.quaridor.ccmd.data.tools.AppDataLoader
import com.quaridor.ccmd.ui.ComponentGroup
import com.quaridor.ccmd.ui.UiComponent
import com.melvero.common.event.EventManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

abstract class PageElementCache {
    companion object {
        private val simpleName = PageElementCache::class.java.simpleName

        /**
         * A repeated name gets its list index appended, so a second "row" at index 5 becomes
         * "row5". The element data is rewritten too, so the component built from it carries the
         * new name.
         */
        private fun putUniqueName(map: ConcurrentHashMap<String, Int?>, index: Int, element: JsonData) {
            var name = element.getString("name")
            if (map.keys.contains(name)) {
                name += index
                element.setString("name", name)
            }

            map[name] = index
        }

        fun collectElements(childElements: MutableList<UiComponent>, childrenDataList: List<JsonData>, mChildOrder: ConcurrentHashMap<String, Int?>, parent: UiComponent) {
            val collect = { index: Int, element: JsonData ->
                putUniqueName(mChildOrder, index, element)
                val component = UiComponent.create(element, parent)
                component?.let { childElements.add(it) }
                Unit
            }

            // runBlocking holds the caller until every child has been handled, in both branches.
            runBlocking {
                // Large lists are built in parallel on background threads
                if (childrenDataList.size > 100) {
                    val deferred = mutableListOf<Deferred<Unit>>()
                    childrenDataList.forEachIndexed { index, element ->
                        val d = async(Dispatchers.Default) {
                            collect(index, element)
                        }
                        deferred.add(d)
                    }

                    runBlocking { deferred.awaitAll() }
                } else {
                    childrenDataList.forEachIndexed { index, element ->
                        collect(index, element)
                    }
                }
            }
        }

        fun collectPageElements(pagesList: Set<JsonData>, mPageElementMap: ConcurrentHashMap<String, UiComponent>, contentData: JsonData, force: Boolean, launchData: JsonData) {
            val collectChild: (JsonData) -> Unit = {
                if (it.hasKey("children")) {
                    val name = it.getString("name")
                    val component = UiComponent.create(it, null)
                    if (component != null) {
                        mPageElementMap[name] = component
                    }
                }
            }

            runBlocking {
                // Large sets are built in parallel on background threads
                if (pagesList.size > 100) {
                    val deferred = mutableListOf<Deferred<Unit>>()

                    pagesList.forEach { element ->
                        val d = async(Dispatchers.Default) {
                            collectChild(element)
                        }
                        deferred.add(d)
                    }

                    runBlocking { deferred.awaitAll() }
                } else {
                    pagesList.forEach(collectChild)
                }
            }
        }

        fun handleDeepLink(pageName: String, contentData: JsonData, optInFlag: Boolean?, launchData: JsonData) {
            val projectData = contentData.getObject("projectData")

            val launchPath = AppDataLoader.getLaunchPath(launchData)

            if (projectData != null) {
                val defaultPage = AppDataLoader.getDefaultPage(projectData)
                // Without a launch path, the page is processed only when the default page name
                // starts with pageName, ignoring case.
                if (launchPath.isEmpty()) {
                    if (defaultPage.startsWith(pageName, true)) {
                        ContentCache.instance.processPage(optInFlag, launchData)
                    }
                }
                if (launchPath.isNotEmpty()) {
                    if (launchPath.startsWith(pageName, true)) {
                        // If the target component already exists, processing waits only for the
                        // default page. Otherwise a task is queued until the launch path's
                        // component becomes available.
                        if (ContentCache.instance.hasComponent(launchPath)) {
                            launchData.setString("launchDeepLinkUri", launchPath)
                            if (ContentCache.instance.hasComponent(defaultPage))
                                ContentCache.instance.processPage(optInFlag, launchData)
                            else
                                EventManager.addEventTask(defaultPage + ContentCache.availableSuffix, LaunchEventTask(optInFlag, launchData))
                        } else {
                            EventManager.addEventTask(launchPath + ContentCache.availableSuffix, LaunchEventTask(optInFlag, launchData))
                        }
                    }
                }
            }
            // This runs even when projectData is missing, and fires any tasks queued for this
            // page.
            EventManager.executeEvent(pageName + ContentCache.availableSuffix)
        }

        fun rebuildElements(
            mElementsToRebuild: ConcurrentHashMap<String, ElementHolder>,
            contentData: JsonData,
            force: Boolean,
            launchData: JsonData
        ) {
            runBlocking {
                val iterator = mElementsToRebuild.entries.iterator()
                // Each entry is removed after handling, even when the build returns null, so the
                // map is always empty afterwards. A built element is attached only when its parent
                // is a container.
                iterator.forEachRemaining { entry ->
                    val holder = entry.value

                    val element = holder.buildElement()
                    val parent = holder.getParentElement()
                    if (element != null && parent.isContainer) {
                        (parent as ComponentGroup).addChild(element)
                    }

                    iterator.remove()
                }
            }
        }

        fun disposeElements(mElements: ConcurrentHashMap<String, UiComponent>) {
            runBlocking {
                val iterator = mElements.entries.iterator()
                // Each element reloads its data and is then removed, which empties the map.
                iterator.forEachRemaining { entry ->
                    val element = entry.value
                    element.reloadData()
                    iterator.remove()
                }
            }
        }

        /**
         * Holds the data and parent needed to build an element later.
         */
        class ElementHolder(private val elementData: JsonData, private val parentElement: UiComponent, private val root: UiComponent) {
            fun buildElement(): UiComponent? {
                return UiComponent.create(this.elementData, this.parentElement)
            }

            fun getParentElement(): UiComponent {
                return this.parentElement
            }
        }
    }
}
