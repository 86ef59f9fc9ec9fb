/*
 * Holds one shared cache of parsed UI components built from fetched project data, and hands them
 * out by name. buildPages orders the top-level pages and sorts them by name prefix into groups. It
 * then has PageElementCache fill the shared components map group by group, and afterwards drains
 * the elements and properties queued through requestReference and requestStaticContent.
 * getComponent and getContentValue read that map; when it is empty they build it on demand from
 * stored project data. application must be set, through init or getComponent's activity, before
 * buildPages or notifyContentFetched run, since both use it.
 */
package app.actiondata;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiComponent;
import com.melvero.common.event.EventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ContentCache {
    /**
     * Appended to a missing component's name to form the event name that getComponent registers
     * under, so "Home" becomes "HomeAvailable".
     */
    public static String availableSuffix = "Available";
    /**
     * Returns the single instance, which InstanceHolder creates when the holder class is first
     * initialised.
     */
    public static ContentCache getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns the top-level pages for buildPages. Without a projectData object, the input's own
     * children array is returned. With one but without componentData, projectData's children are
     * returned unchanged. Otherwise the given list is filled in a fixed order: the existing pages
     * among the five App names, then CommonComponents, then the remaining named children.
     */
    private List getOrderedPages(List children, JsonData projectData) {
        JsonData root = projectData.getObject("projectData");
        JsonData componentData = projectData.getObject("componentData");

        if (root == null) {
            return projectData.getArray("children");
        }
        if (componentData != null && !componentData.isEmpty()) {
            HashMap namedChildren = root.toMap("children", "name");
            // When the project has no CommonComponents page, a new vertical container with that
            // name is used so the component data still has a parent.
            JsonData commonComponents = namedChildren.containsKey("CommonComponents")
                    ? (JsonData) namedChildren.get("CommonComponents")
                    : new JsonData("{\"type\":\"ContainerVertical\",\"name\":\"CommonComponents\"}");

            List<String> orderedContentFiles = new ArrayList<>();
            orderedContentFiles.add("AppCertificates");
            orderedContentFiles.add("AppLaunchActions");
            orderedContentFiles.add("AppTheme");
            orderedContentFiles.add("AppImageCDN");
            orderedContentFiles.add("AppFormats");

            List orderedContentFileData = new ArrayList();
            Iterator it = componentData.keys();
            while (it.hasNext()) {
                orderedContentFileData.add(componentData.getObject((String) it.next()));
            }
            assert commonComponents != null;
            // Replaces any existing children of CommonComponents with the componentData values, in
            // the order componentData yields its keys.
            commonComponents.put("children", orderedContentFileData);

            for (String name : orderedContentFiles) {
                if (namedChildren.containsKey(name)) {
                    children.add((JsonData) namedChildren.get(name));
                    // Removed so that the loop over the remaining entries does not add this page a
                    // second time.
                    namedChildren.remove(name);
                }
            }

            children.add(commonComponents);

            // The remaining pages follow HashMap iteration order, not their order in the project
            // data.
            for (Map.Entry entry : (Set<Map.Entry>) namedChildren.entrySet()) {
                children.add((JsonData) entry.getValue());
            }

            return children;
        }

        return root.getArray("children");
    }

    /**
     * Sorts a page by its name prefix. The AppConfiguration test must come before the App test,
     * because every AppConfiguration name also starts with App. For example AppTheme goes to apps,
     * CommonComponents to commons and Home to pages.
     */
    private static void categorize(Set configs, Set apps, Set commons, Set pages, JsonData page) {
        String name = page.getString("name");
        if (name.startsWith("AppConfiguration")) {
            configs.add(page);
        } else if (name.startsWith("App")) {
            apps.add(page);
        } else if (name.startsWith("CommonComponents")) {
            commons.add(page);
        } else {
            pages.add(page);
        }
    }

    /**
     * Released by the first buildPages that finds pages; later countDown calls have no effect
     * because the count is already zero.
     */
    public CountDownLatch loadLatch = new CountDownLatch(1);
    /**
     * Queued elements keyed by parent full id and element name; buildPages keeps passing this map
     * to rebuildElements while it is not empty.
     */
    public ConcurrentHashMap pendingElements = new ConcurrentHashMap();
    /**
     * Static-content components keyed by parent full id and path, passed to disposeElements after
     * the pending elements are rebuilt.
     */
    public ConcurrentHashMap properties = new ConcurrentHashMap();
    /**
     * Maps component names to UiComponents; cleared at the start of every buildPages and by init.
     */
    public ConcurrentHashMap components = new ConcurrentHashMap();

    /**
     * Passes a component name to PageElementCache.handleDeepLink together with the page data, the
     * removal flag and the differences.
     */
    private static void processDeepLink(JsonData pageData, Boolean needToRemoveRemovedElements, JsonData parent, String key, UiComponent component) {
        PageElementCache.Companion.handleDeepLink(key, pageData, needToRemoveRemovedElements, parent);
    }

    /**
     * Does the same forwarding as processDeepLink, but is called after loadLatch is released, once
     * for every component in the finished map.
     */
    private static void processDeepLinkAfterLoad(JsonData pageData, Boolean needToRemoveRemovedElements, JsonData parent, String key, UiComponent component) {
        PageElementCache.Companion.handleDeepLink(key, pageData, needToRemoveRemovedElements, parent);
    }

    /**
     * A later request with the same parent and path replaces the earlier component.
     */
    public void requestStaticContent(String path, UiComponent component, UiComponent parent) {
        StringBuilder key = new StringBuilder();
        key.append(parent.getFullId());
        key.append("-");
        key.append(path);
        properties.put(key.toString(), component);
    }

    /**
     * Same "<parent full id>-<name>" key as requestStaticContent, so re-adding an element under one
     * parent replaces the earlier holder.
     */
    public void requestReference(JsonData element, UiComponent parent, UiComponent component) {
        StringBuilder key = new StringBuilder();
        key.append(parent.getFullId());
        key.append("-");
        key.append(element.getString("name"));
        pendingElements.put(key.toString(), new PageElementCache.Companion.ElementHolder(element, parent, component));
    }

    public void notifyContentFetched(Boolean pdSuccess, JsonData stylesJson) {
        Intent fetchContentFinishedIntent;
        // Nothing is broadcast without styles data; otherwise a local broadcast carries the
        // project-data-changed flag and the launch data as JSON text.
        if (stylesJson == null) return;

        fetchContentFinishedIntent = new Intent("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED");
        fetchContentFinishedIntent.putExtra("projectDataChanged", pdSuccess);
        fetchContentFinishedIntent.putExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA", stylesJson.toString());

        LocalBroadcastManager.getInstance(application).sendBroadcast(fetchContentFinishedIntent);
    }

    public void clearComponents() { components.clear(); }

    /** Builds the pages of fetched content ({projectData, componentData}); building the launch page reports the fetch with the launch data. */
    public void loadContent(JsonData contentRepoData, Boolean isNewContent, JsonData launchData) {
        buildPages(contentRepoData, isNewContent, launchData);
    }

    /**
     * Rebuilds the whole components map from projectData. The rebuilding flag stops getComponent
     * from starting a nested build while this one runs. The build order is configs, then apps,
     * then a deep-link pass, then commons, then ordinary pages.
     */
    public void buildPages(JsonData projectData, Boolean needToRemoveRemovedElements, JsonData projectDataDifferences) {
        rebuilding = true;
        application.startTrace("CreatingContentElements");
        clearComponents();
        List pages = new ArrayList();
        long t1 = System.currentTimeMillis();
        pages = getOrderedPages(pages, projectData);
        long t2 = System.currentTimeMillis();
        Log.d(TAG, "getOrderedPages took " + (t2 - t1));
        // With no pages, the method ends the trace, clears the flag and returns here, leaving
        // loadLatch unreleased.
        if (pages.isEmpty()) {
            application.stopTrace("CreatingContentElements");
            rebuilding = false;
            return;
        }

        t1 = System.currentTimeMillis();
        Set configs = new HashSet();
        Set apps = new HashSet();
        Set commons = new HashSet();
        Set allPages = new HashSet();
        pages.forEach((Consumer<Object>) page -> categorize(configs, apps, commons, allPages, (JsonData) page));
        t2 = System.currentTimeMillis();
        Log.d(TAG, "split pages took " + (t2 - t1));

        // Configuration is loaded before any page is built and loaded again once all pending work
        // is drained.
        AppConfig.loadConfig(new ArrayList(configs));

        t1 = System.currentTimeMillis();
        PageElementCache.Companion.collectPageElements(configs, components, projectData, needToRemoveRemovedElements, projectDataDifferences);
        PageElementCache.Companion.collectPageElements(apps, components, projectData, needToRemoveRemovedElements, projectDataDifferences);
        // At this point the map holds only components from configuration and app pages, so only
        // they get this first deep-link pass.
        components.forEach((BiConsumer<String, UiComponent>) (component, uiComponent) ->
                processDeepLink(projectData, needToRemoveRemovedElements, projectDataDifferences, component, uiComponent));
        PageElementCache.Companion.collectPageElements(commons, components, projectData, needToRemoveRemovedElements, projectDataDifferences);
        // each common component is static content under its own name
        commons.forEach(common -> ((JsonData) common).getList("children").forEach(child -> registerComponent(child.getString("name"), child)));
        PageElementCache.Companion.collectPageElements(allPages, components, projectData, needToRemoveRemovedElements, projectDataDifferences);
        t2 = System.currentTimeMillis();
        Log.d(TAG, "build pages took " + (t2 - t1));

        // Rebuild pending elements until none are left
        t1 = System.currentTimeMillis();
        // The loop ends only once rebuildElements has emptied the map.
        while(!pendingElements.isEmpty()) {
            Log.d(TAG, "Need to rebuild " + pendingElements.size() + " elements");
            PageElementCache.Companion.rebuildElements(pendingElements, projectData, needToRemoveRemovedElements, projectDataDifferences);
        }

        // Dereference collected properties until none are left
        while(!properties.isEmpty()) {
            Log.d(TAG, "Need to dereferenceProperties " + properties.size() + " elements");
            // Like the loop above, this ends only once disposeElements has emptied the map.
            PageElementCache.Companion.disposeElements(properties);
        }

        AppConfig.loadConfig(new ArrayList(configs));

        t2 = System.currentTimeMillis();
        Log.d(TAG, "rebuild pages took " + (t2 - t1));

        // Waiters are released before the final deep-link pass, so they can read components while
        // that pass is still running.
        loadLatch.countDown();
        components.forEach((BiConsumer<String, UiComponent>) (component, uiComponent) -> processDeepLinkAfterLoad(projectData, needToRemoveRemovedElements, projectDataDifferences, component, uiComponent));
        long t3 = System.currentTimeMillis();

        t1 = System.currentTimeMillis();
        Log.d(TAG, "save dereferenced pages took " + (t1 - t3));

        application.stopTrace("CreatingContentElements");
        rebuilding = false;
    }

    private boolean rebuilding = false;
    private Context context;

    /**
     * Resolves a dotted reference such as "Content.Banner.title". The first part must be Content
     * or StaticContent, ignoring case, and the second part names a component. With the first part
     * dropped, "Banner.title" goes to the component's getDataValue, while a bare "Banner" returns
     * the component's original data as JSON text. Every other case yields an empty string.
     */
    public String getContentValue(String sourceData) {
        if (TextUtils.isEmpty(sourceData)) {
            return "";
        }

        String[] dataSourceArr = sourceData.split("\\.");
        String dataSource = dataSourceArr[0];
        String contentName = dataSourceArr.length > 1 ? dataSourceArr[1] : "";//can be ["Content" | "StaticContent"].SectionName.optionalValue

        if ("Content".equalsIgnoreCase(dataSource) || "StaticContent".equalsIgnoreCase(dataSource)) {
            if (!TextUtils.isEmpty(contentName)) {
                // Checked first so that getComponent runs only for known names and never queues an
                // availability event from here.
                if (ContentCache.getInstance().hasComponent(contentName)) {
                    UiComponent contentComponent = getComponent(contentName, null, null);
                    if (contentComponent == null) {
                        return "";
                    }

                    // replaceFirst takes a regular expression, so the dot matches any one
                    // character, which here is the separator.
                    sourceData = sourceData.replaceFirst(dataSource + ".", "");

                    if (sourceData.contains(".")) {
                        return contentComponent.getDataValue(sourceData);
                    } else if (sourceData.equalsIgnoreCase(contentName)) {
                        return contentComponent.getOriginalData().toString();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Returns the named component, first building the map from stored project data when the map is
     * empty and no build is running. A miss returns null and registers an ActionEventTask under
     * the name plus availableSuffix, using empty action data and CcmdActivity.instance when none
     * are given.
     */
    public UiComponent getComponent(String name, JsonData actionData, CcmdActivity activityRef) {
        if (application == null) {
            // activityRef must be non-null whenever application is still unset.
            application = (CcmdApplication) activityRef.getApplication();
        }
        if (components.size() <= 0) {
            JsonData projectData = AppDataStore.getInstance().getProjectData(null);

            if (projectData != null && !projectData.isEmpty() && !rebuilding) {
                buildPages(projectData, false, new JsonData());
            }
        }

        if (components.containsKey(name)) {
            return (UiComponent) components.get(name);
        } else {
            if (actionData == null) {
                actionData = new JsonData();
            }

            if (activityRef == null) {
                activityRef = CcmdActivity.instance;
            }
            EventManager.addEventTask(name + availableSuffix, new ActionEventTask(actionData, activityRef));
            return null;
        }
    }
    private abstract static class InstanceHolder {
        public static final ContentCache instance = new ContentCache();
    }

    /**
     * Clears components from any earlier run and stores the context and the application used for
     * broadcasts and traces.
     */
    public void init(Context context, CcmdApplication app) {
        clearComponents();
        this.context = context;
        application = app;
    }

    private CcmdApplication application;
    private static final String TAG = "j";
    public boolean hasComponent(String name) {
        return components.containsKey(name);
    }

    /**
     * The first registration of a name wins; a JsonData for which UiComponent.create returns null
     * is not stored.
     */
    public void registerComponent(String name, JsonData component) {
        if (!components.containsKey(name)) {
            UiComponent parsedComponent = UiComponent.create(component, null);
            if (parsedComponent != null) {
                components.put(name, parsedComponent);
            }
        }
    }

}
