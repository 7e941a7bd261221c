/*
 * Estimates the soft keyboard height as the part of the Unity activity's root view that lies
 * outside its visible display frame. The keyboard counts as shown when that height exceeds 15% of
 * the root view's height.
 */
package ortega.custom.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class KeyboardUtil {
    public static boolean isKeyboardVisible() {
        Window window = UnityPlayer.currentActivity.getWindow();
        View rootView = window.getDecorView().getRootView();
        if (rootView == null) {
            return false;
        }

        int rootHeight = rootView.getHeight();
        int keyboardHeight = getKeyboardHeight(rootView);

        // 画面の15%以上を占めれば、ソフトキーボードが表示されているとみなす。
        return rootHeight * 0.15 < keyboardHeight;
    }

    public static int getKeyboardHeight() {
        Window window = UnityPlayer.currentActivity.getWindow();
        View rootView = window.getDecorView().getRootView();
        if (rootView == null) {
            return 0;
        }

        return getKeyboardHeight(rootView);
    }

    /**
     * Returns 0 for a null view. Areas hidden by system bars also count toward the result.
     */
    private static int getKeyboardHeight(View view) {
        if (view == null) {
            return 0;
        }
        Rect displayFrame = new Rect();
        view.getWindowVisibleDisplayFrame(displayFrame);

        // Example: root height 2000 and visible frame height 1200 give 800. Since 2000 * 0.15 =
        // 300 < 800, isKeyboardVisible reports true.
        return view.getHeight() - displayFrame.height();
    }
}
