/*
 * Lays out up to twelve image "punches" in one or two horizontal rows of six, built from JSON
 * templates, and shows some of them as visible and some as selected. createView first runs
 * buildPunches on the constructor's JSON. That gives each image its indexed image names and
 * records its name in order, then builds and stacks the row views. updateValue refreshes the
 * visible and selected counts from the app data store. refreshText, which needs the view from
 * createView, then applies those counts by position.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import app.action.UiUtils;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.ui2.ContentScreen;

import java.util.ArrayList;
import java.util.List;

public class PunchesContainer extends UiComponent {
    protected String baseName;
    protected String imageSource;
    protected String selectedBase;

    /**
     * Punches at positions below this count are shown, and the rest become invisible.
     */
    private int visibleCount = 1;  // Number of visible punches
    private int selectedCount = 0; // Number of selected punches
    /**
     * The JSON passed to the constructor, kept so createView can build the punches from it.
     */
    JsonData data2;

    /**
     * Child names in display order, so entry i is punch number i + 1. refreshText relies on this
     * order.
     */
    private ArrayList childNames = new ArrayList();

    List children;

    // Bindings
    private String selectedCountKey;

    public PunchesContainer(JsonData jsonData, UiComponent parent) {
        super(jsonData, parent);
        data2 = jsonData;

        if (jsonData.has("selectedCountBinding")) {
            this.selectedCountKey = jsonData.getString("selectedCountBinding");
        }

    }

    /**
     * Inserts "_index" before a known image extension, or appends it otherwise. For example,
     * ("punch.png", 3) gives "punch_3.png" and ("punch", 3) gives "punch_3".
     */
    private String indexedName(int index, String fName) {
        String postfix = "";

        if (fName.endsWith(".png")) {
            postfix = ".png";
        } else if (fName.endsWith(".jpg")) {
            postfix = ".jpg";
        } else if (fName.endsWith(".jpeg")) {
            postfix = ".jpeg";
        } else if (fName.endsWith(".gif")) {
            postfix = ".gif";
        }
        return TextUtils.isEmpty(postfix) ? (fName + "_" + index) : fName.replace(postfix, "_" + index + postfix);
    }

    private void buildPunches(JsonData data)
    {
        JsonData punchesRow1;
        JsonData punchesRow2;

        // Without "replicatingChildCount" the container assumes twelve punches, which selects the
        // two-row layout below.
        visibleCount = data.getInt("replicatingChildCount", 12);
        selectedCount = data.getInt("selectedChildCount", 0);

        // Rebuilt on every call, so each createView starts with a fresh set of row components.
        children = new ArrayList();

        String imageSource = data.getString("imageSource");
        this.imageSource = imageSource;

        this.baseName = this.value;
        this.selectedBase =   data.getString("selectedValue");

        // Cleared first so that building again does not append duplicate names.
        childNames.clear();
        // Six or fewer punches fit one row, which is given a larger top margin; the row's images
        // are named Punch11 to Punch16.
        if (visibleCount <= 6) {
            punchesRow1 = new JsonData("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer11\",\"sizeV\":\"45%\",\"marginT\":\"25.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch11\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch12\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch13\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch14\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch15\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch16\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");

            for (int i = 0; i < punchesRow1.getList("children").size(); i++) {
                JsonData punchItem = (JsonData) punchesRow1.getList("children").get(i);
                // Punches are numbered from 1, so the first image of a base "p.png" gets value
                // "p_1.png". Its selected image comes from selectedBase in the same way.
                punchItem.put("value", indexedName(i + 1, this.baseName));
                punchItem.put("selectedValue", indexedName(i + 1, this.selectedBase));
                punchItem.put("imageSource", imageSource);

                childNames.add(punchItem.getString("name"));
            }

           ContentScreen punch1 = (ContentScreen) UiComponent.create(punchesRow1, this);

            children.add(punch1);

        } else {
            punchesRow1 = new JsonData("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer21\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch21\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch22\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch23\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch24\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch25\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch26\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");
            punchesRow2 = new JsonData("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer22\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch31\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch32\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch33\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch34\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch35\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch36\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");

            for (int i = 0; i < punchesRow1.getList("children").size(); i++) {
                JsonData punchItem = (JsonData) punchesRow1.getList("children").get(i);
                punchItem.put("value", indexedName(i + 1, this.baseName));
                punchItem.put("selectedValue", indexedName(i + 1, this.selectedBase));

                punchItem.put("imageSource", imageSource);

                childNames.add(punchItem.getString("name"));
            }
            for (int i = 0; i < punchesRow2.getList("children").size(); i++) {
                JsonData punchItem = (JsonData) punchesRow2.getList("children").get(i);
                // The second row continues the numbering at 7, so its images map to punch numbers
                // 7 to 12.
                punchItem.put("value", indexedName(i + 7, this.baseName));
                punchItem.put("selectedValue", indexedName(i + 7, this.selectedBase));
                punchItem.put("imageSource", imageSource);

                childNames.add(punchItem.getString("name"));
            }
            ContentScreen punch1 = (ContentScreen) UiComponent.create(punchesRow1, this);
            ContentScreen punch2 = (ContentScreen) UiComponent.create(punchesRow2, this);

            children.add(punch1);
            children.add(punch2);
        }

    }


    @Override
    public View createView(CcmdActivity act, JsonData jsonData) {
        // The punches are built from the constructor's JSON, not from the jsonData argument. That
        // argument is only passed on to the rows and to pushData.
        buildPunches(data2);
        setActivity(act);
        PercentLinearLayout containerAll = new PercentLinearLayout(act, null);
        viewWrapper = new ViewWrapper(containerAll, this);
        // Rows stack top to bottom, and the first row added is the first six punches.
        containerAll.setOrientation(LinearLayout.VERTICAL);
        for (Object child:
             children) {
            containerAll.addView(((UiComponent)child).createView(act, jsonData));

        }

        pushData(jsonData);
        return viewWrapper.getView();
    }

    @Override
    public void updateValue() {
        super.updateValue();
        String val;
        // The store key comes from resolving the display name against the analytics tag. An empty
        // stored value leaves the current count unchanged.
        if(!TextUtils.isEmpty(getDisplayName())) {
            val = getAnalyticsTag();
            val = UiUtils.resolvePaths(val, getDisplayName());
            val = AppDataStore.getInstance().getString(val);

            if (!TextUtils.isEmpty(val)) {
                // The stored text is parsed as a double and then truncated, so "4.0" and "4.7"
                // both give 4. Text that isn't a number throws NumberFormatException.
                visibleCount = (int) Double.parseDouble(val);
            }
        }

        if (!TextUtils.isEmpty(selectedCountKey)) {
            val = getAnalyticsTag();
            val = UiUtils.resolvePaths(val, selectedCountKey);
            val = AppDataStore.getInstance().getString(val);

            if (!TextUtils.isEmpty(val)) {
                selectedCount = (int) Double.parseDouble(val);
            }
        }
    }

    @Override
    public void refreshText() {
        PercentLinearLayout containerAll = (PercentLinearLayout) viewWrapper.getView();

        for(int i = 0;  i < childNames.size(); i++) {
            // Each image is found by using its name as the view tag, and names with no matching
            // view are skipped.
            DynamicImageView punch =  (DynamicImageView)containerAll.findViewWithTag(childNames.get(i));
            if (punch != null) {
                // With visibleCount 4, positions 0 to 3 are shown and later ones are hidden.
                // INVISIBLE keeps their space, so the row does not shift.
                if (i > visibleCount - 1) {
                    punch.setVisibility(View.INVISIBLE);
                } else {
                    punch.setVisibility(View.VISIBLE);
                }

                // With selectedCount 2, only the first two punches are marked selected, and every
                // later one is cleared.
                if (i + 1 <= selectedCount) {
                    punch.dispatchSetSelected(true);
                } else {
                    punch.dispatchSetSelected(false);
                }
            }
        }
    }
}
