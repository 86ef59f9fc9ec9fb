/*
 * Binds one Android view to its UiComponent. It creates the component's LOAD actions, turns raw
 * touches into click and swipe actions, and applies data and layout when the view is inflated. The
 * constructor finds the hosting CcmdActivity through the view's context and decides which view
 * gets the gesture touch listener. Touches go through a GestureDetector whose listener records a
 * gesture name in lastGesture; the touch listener reads that name back and maps it to CLICK or
 * SWIPE actions. As a Picasso target it also places a rounded bitmap into the view's background.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.ArrayList;
import java.util.List;

import app.action.ActionDispatcher;
import app.action.ActionRegistry;
import app.actiondata.JsonData;
import app.account2.Analytics;
import app.crypto.ViewState;

public class ViewWrapper implements com.squareup.picasso.Target {


    /**
     * The constructor fills this with the LOAD actions; it stays an empty list when the view is
     * null.
     */
    private List actions = new ArrayList();
    private CcmdActivity activity;
    private UiComponent component;
    private GestureDetector gestureDetector;
    /**
     * State shared within one touch call: the touch listener resets it, GestureListener sets it
     * during onTouchEvent, and the touch listener then reads it.
     */
    private String lastGesture = "";
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves the long click unconsumed.
            return false;
        }
    };
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            lastGesture = "";
            // The detector's result is returned as the touch result, so the view consumes the
            // event whenever the detector does, for example on a down event.
            boolean result = gestureDetector.onTouchEvent(event);
            switch (lastGesture) {
                case "Swipe":
                    fireSwipe();
                    break;
                // Each directional swipe fires the generic SWIPE action first and then its
                // direction-specific action.
                case "SwipeLeft":
                    fireSwipe();
                    fireSwipeLeft();
                    break;
                case "SwipeRight":
                    fireSwipe();
                    fireSwipeRight();
                    break;
                case "SwipeUp":
                    fireSwipe();
                    fireSwipeUp();
                    break;
                case "SwipeDown":
                    fireSwipe();
                    fireSwipeDown();
                    break;
                case "Click":
                    fireClick(view);
                    break;
                default:
                    break;
            }
            return result;
        }
    };
    private View view;

    @Override
    public void onBitmapFailed(Exception arg0, Drawable arg1) {
    }

    @Override
    public void onPrepareLoad(Drawable arg0) {
    }

    private int cornerRadius;

    @Override
    public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom picasso) {
        // The corner radius comes from setCornerRadius and is 0 if that method was never called.
        RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
        roundDrawable.setCornerRadius(cornerRadius);
        if (view == null) {
            return;
        }
        Drawable existingDrawable = view.getBackground();
        if (existingDrawable != null) {
            // LayerDrawable draws its layers in array order, so the existing background is painted
            // on top of the loaded bitmap.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{roundDrawable, existingDrawable});
            view.setBackground(layerDrawable);
        } else {
            view.setBackground(roundDrawable);
        }
    }


    private final class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown keeps the detector reporting the rest of the gesture,
            // including flings and taps.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float yDiff = (e2.getY()) - (e1.getY());
                float xDiff = (e2.getX()) - (e1.getX());
                // A horizontal fling is one whose x distance exceeds its y distance. A swipe needs
                // more than 100 px of movement and more than 100 px/s of velocity on the dominant
                // axis; anything less counts as a click. Example: xDiff -150, yDiff 20 and
                // velocityX 300 give SwipeLeft; xDiff 60 and yDiff 10 give Click.
                if (Math.abs(xDiff) > Math.abs(yDiff)) {
                    if (Math.abs(xDiff) > 100 && Math.abs(velocityX) > 100) {
                        lastGesture = "Swipe";
                        if (xDiff > 0) {
                            lastGesture = "SwipeRight";
                        } else {
                            lastGesture = "SwipeLeft";
                        }
                    } else {
                        lastGesture = "Click";
                    }
                } else if (Math.abs(yDiff) > 100 && Math.abs(velocityY) > 100) {
                    if (yDiff > 0) {
                        lastGesture = "SwipeDown";
                    } else {
                        lastGesture = "SwipeUp";
                    }
                } else {
                    lastGesture = "Click";
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                return false;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // A single tap marks a click, and the touch listener fires CLICK within the same up
            // event.
            lastGesture = "Click";
            return false;
        }
    }

    public ViewWrapper(View view, UiComponent uiComponent) {
        this.view = view;
        component = uiComponent;
        if (this.view == null) {
            return;
        }
        // Assigning activity here caches the activity found from the view's context, which the
        // fire methods below pass to ActionDispatcher.
        actions = ActionDispatcher.createActionsFor(component, "LOAD", activity = getActivity(), view);
        gestureDetector = new GestureDetector(getActivity(), new GestureListener());

        // The listener goes on the view that actually receives touches: the first child of a
        // ScrollView, the first child of a LABEL's PercentLinearLayout, or the view itself. A
        // TOGGLE gets no listener.
        if(component.hasActions()) {
            if (view instanceof ScrollView) {
                ((ScrollView) this.view).getChildAt(0).setOnTouchListener(touchListener);
            }
            else if(component.getType().equalsIgnoreCase("LABEL")){
                ((PercentLinearLayout)view).getChildAt(0).setOnTouchListener(touchListener);

            }
            else if(!component.getType().equalsIgnoreCase("TOGGLE")){
                view.setOnTouchListener(touchListener);
            }
        } else{
            // Without actions, only a LongTextView still gets the listener, on its inner child.
            if(component instanceof LongTextView) {
                ((PercentLinearLayout)view).getChildAt(0).setOnTouchListener(touchListener);
            }
        }
    }

    private void fireClick(View view) {
        // Tap analytics are logged only for clicks, and before the CLICK action runs.
        Analytics.AnalyticsHolder.getInstance().trackEvent("Tap", component);
        ActionDispatcher.runAction(component, "CLICK", activity, view);
    }

    private void fireSwipe() {
        ActionDispatcher.runAction(component, "SWIPE", activity, view);
    }

    private void fireSwipeDown() {
        ActionDispatcher.runAction(component, "SWIPEDOWN", activity, view);
    }

    private void fireSwipeLeft() {
        ActionDispatcher.runAction(component, "SWIPELEFT", activity, view);
    }

    private void fireSwipeRight() {
        ActionDispatcher.runAction(component, "SWIPERIGHT", activity, view);
    }

    private void fireSwipeUp() {
        ActionDispatcher.runAction(component, "SWIPEUP", activity, view);
    }

    public View bindView() {
        // A collapsed component gets a "collapsed" ViewState before layout is applied. The later
        // steps then run in order: layout, start of drawing, background image and text.
        if (component.collapsed) {
            component.visibility = new ViewState("collapsed");
        }
        component.applyLayout(view);
        component.onStartDraw(view);
        component.applyBackImage();
        component.refreshText();
        return view;
    }

    private static CcmdActivity findActivity(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        // Walks down the chain of base contexts until it finds a CcmdActivity, and returns null if
        // the chain ends without one.
        while (context instanceof ContextWrapper) {
            if (context instanceof CcmdActivity) {
                return (CcmdActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }


    public boolean detach() {
        // The view is removed from its parent so it leaves the screen. Clearing the field
        // afterwards makes inflate return null and onBitmapLoaded return early.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
        return true;
    }

    public CcmdActivity getActivity() {
        // The activity is found lazily and cached; it stays null while there is no view or no
        // CcmdActivity in the view's context.
        if (activity == null) {
            activity = findActivity(view);
        }
        return activity;
    }

    public View getView() {
        return view;
    }

    public View inflate(JsonData jsonObjData) {
        if (view == null) {
            return null;
        }
        // The component's value and text are refreshed before the LOAD actions receive the new
        // data, and bindView runs last so the redraw uses the result.
        component.updateValue();
        component.resolveTextValue();
        if (actions.size() > 0) {
            ActionDispatcher.applyDataUnlessBlocked(actions, jsonObjData, component);
        }
        return bindView();
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void loadActions() {
        // Each LOAD action is cast to CcmdActionHandler, its page history is cleared, and it is
        // unregistered from the shared ActionRegistry.
        for (Object action : actions) {
            ((CcmdActionHandler) action).clearPageHistory();
            ActionRegistry.getInstance().unregister((CcmdActionHandler) action);
        }
    }
}
