package app.ui2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.quaridor.ccmd.ui.UiComponent;

/**
 * Page transition effects and the animations of the ANIMATE action.
 */
public final class AnimationUtils2 {
    private AnimationUtils2() {
    }

    /** The animation resource of a transition effect, or 0 for none. */
    public static int load(String effect) {
        if (effect == null) {
            return 0;
        }
        switch (effect.toUpperCase()) {
            case "FADEIN":
                return android.R.anim.fade_in;
            case "FADEOUT":
                return android.R.anim.fade_out;
            case "SLIDEINLEFT":
                return android.R.anim.slide_in_left;
            case "SLIDEOUTRIGHT":
                return android.R.anim.slide_out_right;
            default:
                return 0;
        }
    }

    public static int getAnimationResource(String effect) {
        return load(effect);
    }

    /** "ZoomIn", "ZoomOut", or "ZoomInOut" (in, then back out). */
    public static Animation createAnimation(Context context, String name) {
        boolean out = name.equalsIgnoreCase("ZoomOut");
        float from = out ? 1.2f : 1f;
        float to = out ? 1f : 1.2f;
        ScaleAnimation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        if (name.equalsIgnoreCase("ZoomInOut")) {
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
        } else {
            animation.setFillAfter(true);
        }
        return animation;
    }

    /** Moves the target's view to x pixels from its place. */
    public static void animateTo(float x, UiComponent target, int duration) {
        target.getViewWrapper().getView().animate().translationX(x).setDuration(duration).start();
    }

    public static void applyOffset(float x, UiComponent target, int duration) {
        animateTo(x, target, duration);
    }

    /** Counts the target's text from one value to another. */
    public static void animateRange(float from, float to, UiComponent target, int duration) {
        View view = target.getViewWrapper().getView();
        if (!(view instanceof TextView)) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(a ->
                ((TextView) view).setText(String.valueOf(Math.round((float) a.getAnimatedValue()))));
        animator.start();
    }
}
