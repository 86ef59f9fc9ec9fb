/*
 * Shows a popup page whose content comes from action data passed in as a JSON string. newInstance
 * keeps the string in the arguments. onCreate parses it into actionData, reads its target and asks
 * ContentCache for the matching UiComponent. onCreateView wraps that component's view in a
 * full-size vertical layout, or removes the fragment and resets the activity when no component
 * came back. While started, the component listens to VariableRegistry; on stop the registry is
 * reset, the page cache entry is evicted and the component is destroyed.
 */
package app.ui3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;

import app.actiondata.ContentCache;
import app.actiondata.JsonData;
import app.actiondata.LruDataCache;
import app.actiondata.VariableRegistry;

import app.action.ActionDispatcher;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.UiComponent;

public class CustomPopupFragment extends Fragment {

    /**
     * Set in onCreate from ContentCache; a null here sends onCreateView down its removal path.
     */
    UiComponent content;
    /**
     * Lookup key for ContentCache, copied from the target field of actionData.
     */
    String target = "";
    public JsonData actionData;


    public static CustomPopupFragment newInstance(String showCustomPopupActionData){
        CustomPopupFragment customPopupFragment = new CustomPopupFragment();
        int parseInt = Integer.parseInt("0");
        Bundle bundle = null;
        int i;
        Bundle bundle1;
        if (parseInt != 0) {
            i = 12;
            customPopupFragment = null;
            bundle1 = null;
        } else {
            bundle1 = new Bundle();
            i = 14;
        }
        if (i != 0) {
            bundle1.putString("showCustomPopupActionData", showCustomPopupActionData);
            bundle = bundle1;
        }
        // The arguments hold only the raw JSON string; onCreate parses it.
        customPopupFragment.setArguments(bundle);
        return customPopupFragment;
    }

    public UiComponent getContent() {
        return this.content;
    }

    public JsonData getActionData() {
        return this.actionData;
    }

    public void setContent(UiComponent uiComponent) {
        this.content = uiComponent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String s = "0";
        int parseInt = Integer.parseInt("0");
        String s1 = "10";
        Fragment fragment = null;
        String s2;
        int i;
        JsonData jsonData;
        CustomPopupFragment customPopupFragment;
        if (parseInt != 0) {
            s2 = "0";
            i = 7;
            jsonData = null;
            customPopupFragment = null;
        } else {
            // Arguments set by newInstance survive fragment recreation, so this parse also runs
            // after a restore.
            jsonData = new JsonData(getArguments().getString("showCustomPopupActionData"));
            customPopupFragment = this;
            s2 = "10";
            i = 11;
        }
        int i2 = 0;
        CustomPopupFragment customPopupFragment2;
        if (i != 0) {
            customPopupFragment.actionData = jsonData;
            customPopupFragment2 = this;
            customPopupFragment = customPopupFragment2;
            s2 = "0";
            i = 0;
        } else {
            i += 12;
            customPopupFragment2 = null;
        }
        JsonData jsonData1;
        String s3;
        if (Integer.parseInt(s2) != 0) {
            i += 7;
            jsonData1 = null;
            s1 = s2;
            s3 = null;
        } else {
            // At this point i is 0 and s2 is "0", so this branch runs: it reads actionData back
            // and adds 6 to i, which makes the target assignment below run.
            jsonData1 = customPopupFragment2.actionData;
            i += 6;
            s3 = "target";
        }
        if (i != 0) {
            customPopupFragment.target = jsonData1.getString(s3);
            customPopupFragment = this;
        } else {
            i2 = i + 11;
            s = s1;
        }
        ContentCache contentCache;
        String s4;
        if (Integer.parseInt(s) != 0) {
            i2 += 7;
            contentCache = null;
            s4 = null;
        } else {
            contentCache = ContentCache.getInstance();
            s4 = target;
            i2 += 4;
        }
        JsonData jsonData2;
        if (i2 != 0) {
            jsonData2 = this.actionData;
            fragment = this;
        } else {
            jsonData2 = null;
        }
        // Traced, the steps above reduce to one lookup: ContentCache.getComponent(target,
        // actionData, host activity). The host must be a CcmdActivity or the cast throws.
        customPopupFragment.content = contentCache.getComponent(s4, jsonData2, (CcmdActivity) fragment.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        JsonData jsonData = null;
        FragmentTransaction fragmentTransaction = null;
        PercentLinearLayout percentLinearLayout = new PercentLinearLayout(getActivity(), null);
        int parseInt = Integer.parseInt("0");
        int i = 7;
        PercentLinearLayout.PercentLayoutParams percentLayoutParams;
        int i2;
        if (parseInt != 0) {
            percentLinearLayout = null;
            percentLayoutParams = null;
            i2 = 7;
        } else {
            // -1 is MATCH_PARENT for both width and height, so the popup fills its container.
            percentLayoutParams = new PercentLinearLayout.PercentLayoutParams(-1, -1);
            i2 = 10;
        }
        if (i2 != 0) {
            percentLinearLayout.setLayoutParams(percentLayoutParams);
        }
        // Orientation 1 stacks the children vertically, as LinearLayout.VERTICAL does.
        percentLinearLayout.setOrientation(1);
        if (this.content != null) {
            JsonData jsonData1 = new JsonData();
            if (Integer.parseInt("0") == 0) {
                // The binding data marks this as the first page load; the same object goes to both
                // onBindingUpdated and createView.
                jsonData1.putBoolean("isFirstTimePageLoad", true);
                jsonData = jsonData1;
            }
            if (this.getArguments().containsKey("withPreviousState")) {
                // withPreviousState is forwarded only when the arguments contain that key.
                jsonData.putString("withPreviousState", this.getArguments().getString("withPreviousState"));
            }
            // The component gets the binding update before its view is created, so createView sees
            // the updated state.
            this.content.onBindingUpdated(jsonData);

            percentLinearLayout.addView(this.content.createView((CcmdActivity)this.getActivity(), jsonData));
        }
        else {
            // No component matched the target, so the fragment removes itself and the activity
            // resets to its start; the empty layout is still returned.
            FragmentActivity activity = this.getActivity();
            CustomPopupFragment customPopupFragment;
            if (Integer.parseInt("0") != 0) {
                i = 4;
                customPopupFragment = null;
            } else {
                fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                customPopupFragment = this;
            }

            if (i != 0) {
                // i keeps its starting value 7, so the removal is committed.
                fragmentTransaction.remove(customPopupFragment).commit();
            }
            ((CcmdActivity) this.getActivity()).resetToStart();
        }

        return percentLinearLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(this.content != null) {
            // Guarded because content stays null when the lookup in onCreate failed.
            this.content.detachView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, each time reporting success for this popup's
        // action.
        ActionDispatcher.updateActionStatus(this.actionData,"success");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with onStop, which resets the registry as a whole; no removeListener call is made
        // for this component.
        VariableRegistry.getInstance().addListener(this.content);
    }

    @Override
    public void onStop() {
        super.onStop();
        int parseInt = Integer.parseInt("0");
        LruDataCache lruDataCache = null;
        int i;
        LruDataCache.Companion companion;
        if (parseInt != 0) {
            i = 15;
            companion = null;
        } else {
            // The registry is reset before the cache eviction and before the component is
            // destroyed.
            VariableRegistry.getInstance().reset();
            companion = LruDataCache.Companion;
            i = 10;
        }
        String s2;
        if (i != 0) {
            lruDataCache = companion.getInstance();
            s2 = "page";
        } else {
            s2 = null;
        }
        // The trace sets s2 to "page", so the LRU cache drops its "page" entry.
        lruDataCache.evict(s2);
        UiComponent uiComponent = this.content;
        if(uiComponent != null) {
                // Destroyed on stop; onDetach later calls detachView on the same object.
                uiComponent.destroy();
        }
    }
}
