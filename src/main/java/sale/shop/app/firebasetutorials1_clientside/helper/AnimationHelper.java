/*
 * Builds alpha animations for views. It can start a fade at once in either direction, return an
 * unstarted property animator between two given alpha values, or return a view animation set that
 * fades in and then out with optional repeats. Property animators last 500 ms; the set's fades
 * last 1500 ms and 3000 ms.
 */
package sale.shop.app.firebasetutorials1_clientside.helper;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

public class AnimationHelper {

    /**
     * The animator is already started when returned, so callers need it only to cancel it or
     * listen to it; any fadeType other than the two cases returns null and nothing runs.
     */
    public static ObjectAnimator startFadeAnimation(View view, String fadeType) {
        ObjectAnimator fadeAnimation=null;
        switch (fadeType) {
            case "fade_in": {
                fadeAnimation =ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
                fadeAnimation.setDuration(500);
                fadeAnimation.start();
                break;
            }
            case "fade_out": {
                fadeAnimation = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
                fadeAnimation.setDuration(500);
                fadeAnimation.start();
                break;
            }
        }
        return fadeAnimation;
    }

    /**
     * Only the first two values are read, as start and end alpha; passing fewer than two throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ObjectAnimator getFadeObjectAnimator(View view, float... floats){
        ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(view, "alpha", floats[0], floats[1]);
        fadeAnimation.setDuration(500);
        return fadeAnimation;
    }

    /**
     * Offsets are milliseconds from the start of the set; for example, an offsetFadeOut of 1500
     * begins the fade out just as a zero-offset fade in ends.
     */
    public static AnimationSet getAnimationSet(int offsetFadeIn,int offsetFadeOut,boolean isRepeatInfinitely, int repeatCount) {
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1500);
        fadeIn.setStartOffset(offsetFadeIn);

        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(offsetFadeOut);
        fadeOut.setDuration(3000);

        // Animations run independently, each with its own interpolator
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        // an AnimationSet ignores its own repeat count: each animation repeats
        for (Animation child : animation.getAnimations()) {
            // repeatCount counts extra plays, so 2 runs each fade three times; when
            // isRepeatInfinitely is true, repeatCount is ignored.
            if(isRepeatInfinitely)child.setRepeatCount(Animation.INFINITE);
            else child.setRepeatCount(repeatCount);
        }
        return animation;
    }
}
