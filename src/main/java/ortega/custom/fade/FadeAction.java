/*
 * Shows a full-screen black overlay above the Unity activity and fades it in or out, running a
 * callback once the animation ends. Both public fade methods post their work to the UI thread,
 * build the container layout and the black view on first use, and share them through static
 * fields. releaseViews detaches both views and clears the references, so the next fade call builds
 * them again. All view creation, animation and removal happens inside runOnUiThread blocks.
 */
package ortega.custom.fade;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class FadeAction {
    public static final String LOG_TAG = "NativeFadeAction";

    // Time (in milliseconds) for a single fade
    private static final int FADE_DURATION = 100;

    /**
     * Shared by both fade directions and touched only on the UI thread. Set to null only by
     * releaseViews.
     */
    private static FrameLayout layout;
    private static View fadeView;

    /**
     * Animates the overlay's alpha from 0 to 1 over FADE_DURATION ms. The callback runs on the UI
     * thread after the animation ends and may be null.
     */
    public static void fadeInAction(Runnable callback) {
        Log.i(LOG_TAG, "Call Fade In Action");
        // Views must be created and animated on the UI thread, so the work is posted there
        // whichever thread calls this.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout goes first because createView adds fadeView into it.
                if (layout == null)
                {
                    createLayout();
                }

                if (fadeView == null)
                {
                    createView();
                }

                Log.i(LOG_TAG, "Play FadeIn");
                FadeAction.fadeIn(fadeView, new Runnable() {
                    @Override
                    public void run()
                    {
                        // A null callback is allowed: the fade still plays, and only the
                        // notification is skipped.
                        if (callback == null) {
                            return;
                        }
                        Log.i(LOG_TAG, "Invoke UnityEvent");
                        callback.run();
                    }
                });
            }
        });
    }

    /**
     * Mirror of fadeInAction that animates the overlay's alpha from 1 to 0, with the same lazy
     * setup and the same optional callback.
     */
    public static void fadeOutAction(Runnable callback) {
        Log.i(LOG_TAG, "Call Fade Out Action");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layout == null)
                {
                    createLayout();
                }

                if (fadeView == null)
                {
                    createView();
                }

                Log.i(LOG_TAG, "Play FadeOut");
                FadeAction.fadeOut(fadeView, new Runnable() {
                    @Override
                    public void run()
                    {
                        if (callback == null) {
                            return;
                        }
                        Log.i(LOG_TAG, "Invoke UnityEvent");
                        callback.run();
                    }
                });
            }
        });
    }

    /**
     * Detaches the overlay from the activity on the UI thread so the next fade starts from a fresh
     * layout and view.
     */
    public static void releaseViews() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fadeView != null) {
                    if (layout != null) {
                        // fadeView is cleared only while it is still a child of the current
                        // layout. If it sits anywhere else, the reference survives and createView
                        // will reuse it instead of building a new one.
                        if (layout.equals(fadeView.getParent())) {
                            Log.i(LOG_TAG, "remove fade view");
                            layout.removeView(fadeView);
                            fadeView = null;
                        }
                    }
                }
                if (layout != null) {
                    ViewGroup superView = (ViewGroup) layout.getParent();
                    if (superView != null) {
                        Log.i(LOG_TAG, "remove layout");
                        superView.removeView(layout);
                    }
                    // Cleared even when the layout had no parent, so any later fade adds a new
                    // container to the activity.
                    layout = null;
                }
            }
        });
    }

    /**
     * Adds a full-screen FrameLayout on top of the activity's content via addContentView. An
     * existing layout stops this early only when its parent is not the content view. Otherwise a
     * new layout is added and replaces the static reference.
     */
    private static void createLayout() {
        Activity activity = UnityPlayer.currentActivity;

        if (layout != null) {
            ViewGroup group = activity.findViewById(android.R.id.content);
            if(layout.getParent() != group)
            {
                Log.i(LOG_TAG, "Already created layout");
                return;
            }
        }
        Log.i(LOG_TAG, "create layout");
        layout = new FrameLayout(activity);// 全体レイアウトを作成する
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(layout, params);

        // NOTE: フォーカスを取得してタッチ反応するようにする
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
    }

    /**
     * Creates the black, full-screen overlay view inside the layout, building the layout first if
     * needed. It does nothing when a view already exists.
     */
    private static void createView() {
        if (fadeView != null) {
            Log.i(LOG_TAG, "Already created fadeView");
            return;
        }

        if (layout == null) {
            createLayout();
        }

        Log.i(LOG_TAG, "create view");
        Activity activity = UnityPlayer.currentActivity;
        fadeView = new View(activity);// フェード用レイアウトビューを作成する
        fadeView.setBackgroundColor(Color.BLACK); // 背景色をセット(背景黒)
        // Being clickable, the overlay consumes touches, so views underneath do not react while it
        // is attached.
        fadeView.setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fadeView.setLayoutParams(params);
        layout.addView(fadeView, params);// 全体レイアウトビューにフェードビューを乗っける
    }

    /**
     * Plays a one-shot AlphaAnimation from opaque to transparent and runs callback from
     * onAnimationEnd. The callback must not be null, and fadeOutAction always passes its own
     * non-null wrapper.
     */
    private static void fadeOut(View view,Runnable callback){
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(FADE_DURATION);
        alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                Log.i(LOG_TAG, "fadeout onAnimationStart");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.i(LOG_TAG, "fadeout onAnimationRepeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.i(LOG_TAG, "fadeout onAnimationEnd");
                callback.run();
            }
        });
        Log.i(LOG_TAG, "start fadeOut");
        view.startAnimation(alpha);
    }

    /**
     * Same as fadeOut with the alpha running from 0 to 1, so the overlay goes from transparent to
     * black.
     */
    private static void fadeIn(View view,Runnable callback){
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(FADE_DURATION);
        alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                Log.i(LOG_TAG, "fadeIn onAnimationStart");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.i(LOG_TAG, "fadeIn onAnimationRepeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.i(LOG_TAG, "fadeIn onAnimationEnd");
                callback.run();
            }
        });
        Log.i(LOG_TAG, "start fadeIn");
        view.startAnimation(alpha);
    }
}
