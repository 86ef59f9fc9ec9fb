/*
 * Renders a numeric progress indicator in one of three display styles: a horizontal bar, a row of
 * repeated child components, or a circular fill gauge. The configuration read in loadConfig fixes
 * the style, colours and starting total and progress. updateValue can replace the total and
 * progress with values read from the shared data store through the two bindings. refreshText then
 * rebuilds the content of the container that createView set up. detachView re-runs loadConfig so
 * that a later attach starts again from the configured values.
 */
package com.quaridor.ccmd.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.action.UiUtils;
import app.crypto.ColorValue;
import app.crypto.DimenProvider;
import app.ui2.CircleFillGauge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProgressComponent extends UiComponent {

    /**
     * The three style keys are compile-time constants, so refreshText can use them as switch
     * labels after upper-casing displayType.
     */
    private final String progressBarType = "PROGRESSBAR";
    private final String segmentedProgressType = "SEGMENTEDPROGRESS";
    private final String fillProgressType = "FILLPROGRESS";

    private String displayType;

    private String totalBinding;
    private String progressBinding;


    /**
     * Only set for the fill style, where it holds the border size captured before the border
     * attributes are cleared; it is passed to the gauge.
     */
    private DimenProvider backImage;
    private ColorValue backColor;
    private ColorValue progressColor;
    private Float totalValue;
    private Float progressValue;


    /**
     * Starts empty and is replaced by the configured list when the element has "progressActions";
     * getActions returns it for the PROGRESS event.
     */
    protected List progressActions = new ArrayList<>();
    /**
     * Holds the components built for the segmented style; refreshText clears it before each
     * rebuild so that the indices addChild assigns start again at 0.
     */
    private List children = new ArrayList();


    public ProgressComponent(JsonData element, UiComponent parent) {
        super(element, parent);
        loadConfig(element);

    }

    /**
     * The index is the list size before insertion, so children are numbered 0, 1, 2 in creation
     * order.
     */
    private void addChild(UiComponent child) {
        child.setCurrentIndex(children.size());
        this.children.add(child);
    }

    /**
     * GradientDrawable takes an x and y radius for each corner, so the eight values round all four
     * corners by 30 pixels.
     */
    private Drawable createRoundedDrawable(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{
                30, 30, // topLeft
                30, 30, // topRight
                30, 30,  // bottomRight
                30, 30
        });
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }


    private void loadConfig(JsonData element) {

        // A missing displayType falls back to the plain bar style.
        displayType = element.getStringOrDefault("displayType", progressBarType);

        totalBinding = element.getString("totalBinding");

        progressBinding = element.getString("progressBinding");
        backColor = element.getColorValue("backColor", "Transparent");
        progressColor = element.getColorValue("progressColor", "Transparent");
        // A missing or empty number becomes 0; non-numeric text makes Float.valueOf throw
        // NumberFormatException out of the constructor.
        String tempTotal = element.getString("totalValue");
        if (!TextUtils.isEmpty(tempTotal)) {
            totalValue = Float.valueOf(tempTotal);
        } else {
            totalValue = 0f;
        }
        String tempProgessValue = element.getString("progressValue");
        if (!TextUtils.isEmpty(tempProgessValue)) {
            progressValue = Float.valueOf(tempProgessValue);
        } else {
            progressValue = 0f;
        }

        if (displayType.equalsIgnoreCase(fillProgressType)) {
            // keep the configured border size for the gauge before the border attributes are reset
            backImage = super.borderSize;

            // Clears the border and background so that only the gauge drawn in refreshText is
            // visible for this style.
            String[] attributeKeys = new String[]{"borderSize", "backColor", "backImage"};
            String[] attributeValues = new String[]{"0m", "Transparent", ""};

            updateData(attributeKeys, attributeValues);
        }

        // A configured list replaces the default one; without the key, the existing list is kept
        // unchanged.
        if (element.has("progressActions")) {
            progressActions.clear();
            progressActions = element.getList("progressActions");
        }

    }

    @Override
    public boolean matchesBinding(String path) {
        // Compares only the first dot-separated segment of the path, and a substring match is
        // enough. For example, path "user.score" matches a totalBinding of "user[selected].total".
        boolean matches = super.matchesBinding(path);
        String[] nodes = path.split("\\.");
        if (!TextUtils.isEmpty(totalBinding)) {
            matches |= totalBinding.contains(nodes[0]);
        }
        if (!TextUtils.isEmpty(progressBinding)) {
            matches |= progressBinding.contains(nodes[0]);
        }
        return matches;
    }

    /**
     * Returns 0 when either value is 0, otherwise progress divided by total. For example, 30 of
     * 120 gives 0.25. The result can exceed 1 or be negative, so callers clamp it as they need.
     */
    public float getProgressFraction() {
        float fraction = 0;
        if (totalValue == 0) {
            return fraction;
        }
        if (progressValue == 0) {
            return fraction;
        }
        return (progressValue / totalValue);
    }


    public Float getProgressValue() {
        return progressValue;
    }


    /**
     * Follows the first child two levels down from the container and casts each level to
     * PercentLinearLayout. It returns null if the wrapper, its view, or either child is missing.
     */
    public View getInnerView() {
        if (viewWrapper == null) {
            return null;
        }
        if (viewWrapper.getView() == null) {
            return null;
        }
        PercentLinearLayout borderLayout = (PercentLinearLayout) viewWrapper.getView();

        if (borderLayout.getChildAt(0) == null) {
            return null;
        }
        PercentLinearLayout borderLayoutChild = (PercentLinearLayout) borderLayout.getChildAt(0);

        if (borderLayoutChild.getChildAt(0) == null) {

            return null;
        }
        PercentLinearLayout layout = (PercentLinearLayout) borderLayoutChild.getChildAt(0);

        return layout;
    }

    public Float getTotalValue() {
        return totalValue;
    }

    @Override
    public boolean isActive(String binding) {
        // A binding only marks this component active when it also refers to the selected item.
        boolean isActive = super.isActive(binding);
        String[] bindingValue = binding.split("\\.");
        if (!TextUtils.isEmpty(totalBinding)) {
            isActive |= totalBinding.contains(bindingValue[0]) && totalBinding.contains("[selected]");
        }
        if (!TextUtils.isEmpty(progressBinding)) {
            isActive |= progressBinding.contains(bindingValue[0]) && progressBinding.contains("[selected]");
        }
        return isActive;
    }


    @Override
    public String getDataValue(String binding) {
        // A binding with a dot is only served when its first segment equals this component's name,
        // ignoring case; a binding without a dot always passes this check.
        String pathFrom = "";
        if (binding.contains(".")) {
            pathFrom = binding.split("\\.")[0];
        }
        if (!TextUtils.isEmpty(pathFrom) && !getName().equalsIgnoreCase(pathFrom)) {
            return "";
        }

        String value = super.getDataValue(binding);

        // When the component itself has no value, the "name." prefix is removed once and each
        // child is asked in creation order. The first non-empty answer wins. For example,
        // "bar.seg.text" becomes "seg.text" for the children.
        if (TextUtils.isEmpty(value)) {
            binding = binding.replaceFirst(java.util.regex.Pattern.quote(getName() + "."), "");
            for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
                UiComponent child = (UiComponent) iterator.next();
                if (!TextUtils.isEmpty(value = child.getDataValue(binding))) {
                    break;
                }
            }
        }

        return value;
    }

    @Override
    public View createView(CcmdActivity activity, JsonData headerLayout) {
        setActivity(activity);
        // The container is kept in viewWrapper; refreshText and getInnerView rely on it being a
        // PercentLinearLayout.
        PercentLinearLayout total = new PercentLinearLayout(getActivity(), null);

        viewWrapper = new ViewWrapper(total, this);
        applyViewState(total);


        pushData(headerLayout);
        return viewWrapper.getView();
    }

    @Override
    public void updateValue() {
        super.updateValue();
        // The two reads are in separate try blocks, so a parse failure on the total resets only
        // the total to 0 and still lets progress update. An empty store value keeps the previous
        // number.
        try {
            if (!TextUtils.isEmpty(totalBinding)) {
                String dataValue = getAnalyticsTag();
                dataValue = UiUtils.resolvePaths(dataValue, totalBinding);
                dataValue = AppDataStore.getInstance().getString(dataValue);
                if (!TextUtils.isEmpty(dataValue)) {
                    totalValue = Float.valueOf(dataValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            totalValue = 0f;
        }
        try {
            if (!TextUtils.isEmpty(progressBinding)) {
                String dataValue = getAnalyticsTag();
                dataValue = UiUtils.resolvePaths(dataValue, progressBinding);
                dataValue = AppDataStore.getInstance().getString(dataValue);
                if (!TextUtils.isEmpty(dataValue)) {
                    progressValue = Float.valueOf(dataValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            progressValue = 0f;
        }

    }

    @Override
    public void refreshText() {
        children.clear();
        PercentLinearLayout layContainer = (PercentLinearLayout) viewWrapper.getView();
        // A display type that matches none of the three styles leaves the container's views
        // untouched.
        switch (displayType.toUpperCase()) {
            case fillProgressType:
                layContainer.removeAllViews();
                layContainer.addView(new CircleFillGauge(getActivity(), backColor.getColor(), progressColor.getColor(), borderColor.getColor(), getProgressFraction(), backImage));
                break;
            case segmentedProgressType:
                JsonData defaultAttributes = new JsonData();
                defaultAttributes.putBoolean("isFirstTimePageLoad", false);
                layContainer.setOrientation(LinearLayout.HORIZONTAL);
                layContainer.removeAllViews();
                // Both values are truncated to whole counts, so 5.9 of total and 2.4 of progress
                // give 2 progress elements followed by 3 default elements. If progress exceeds the
                // total, the default count is negative and only progress elements are added.
                int total = totalValue.intValue();
                int prog = progressValue.intValue();
                int defaultVals = total - prog;
                for (int i = 0; i < prog; i++) {
                    // Each segment is a new component built from the same element definition and
                    // then registered as a child, so getDataValue can reach it.
                    UiComponent completedView = UiComponent.create(data.getObject("progressElement"), this);
                    addChild(completedView);
                    layContainer.addView(completedView.createView(getActivity(), defaultAttributes));
                }
                for (int i = 0; i < defaultVals; i++) {
                    UiComponent remaining = UiComponent.create(data.getObject("defaultElement"), this);
                    addChild(remaining);
                    layContainer.addView(remaining.createView(getActivity(), defaultAttributes));
                }
                break;
            case progressBarType:

                // The outer container is made transparent so that only the rounded track and the
                // progress fill show.
                GradientDrawable totalShape = new GradientDrawable();
                totalShape.setColor(Color.TRANSPARENT);
                layContainer.setBackground(totalShape);
                PercentLinearLayout total1 = new PercentLinearLayout(getActivity(), null);
                total1.setBackgroundColor(backColor.getColor());
                total1.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                total1.setBackground(createRoundedDrawable(backColor.getColor()));
                PercentLinearLayout progressView = new PercentLinearLayout(getActivity(), null);
                progressView.setBackgroundColor(progressColor.getColor());
                PercentLinearLayout.PercentLayoutParams params = new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                PercentLayoutHelper.PercentLayoutInfo percentParams = params.getPercentLayoutInfo();
                // Progress 25 of total 100 gives a width of 0.25 of the track; a zero total gives
                // an empty bar and progress beyond the total a full one.
                percentParams.widthPercent = Math.max(0f, Math.min(getProgressFraction(), 1f));

                progressView.setLayoutParams(params);
                progressView.setBackground(createRoundedDrawable(progressColor.getColor()));
                total1.addView(progressView);
                layContainer.removeAllViews();
                layContainer.addView(total1);
                break;
        }

    }

    @Override
    public void detachView() {
        super.detachView();
        // Restores total, progress and the other configured settings from the element, discarding
        // values that came from the bindings.
        loadConfig(data);
    }

    @Override
    public List getActions(String eventType) {
        // The event name is matched ignoring case; every other event goes to the base class.
        switch (eventType.toUpperCase()) {
            case "PROGRESS":
                return progressActions;
        }
        return super.getActions(eventType);
    }
}
