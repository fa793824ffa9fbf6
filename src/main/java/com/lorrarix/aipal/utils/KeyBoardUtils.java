/*
 * Helpers for an activity's soft keyboard. isSoftShowing guesses from the window's visible frame
 * whether the keyboard is up, and hideInput asks the input method manager to hide it.
 */
package com.lorrarix.aipal.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtils {

    /**
     * The soft keyboard is taken as showing when it covers more than a quarter of the window.
     */
    public static boolean isSoftShowing(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        int height = decor.getHeight();
        // For example, a 2000 px decor view whose visible frame ends at 1200 has 800 px covered,
        // which is more than 500, so the keyboard counts as showing. A view that is not laid out
        // yet has height 0 and always gives false.
        return height > 0 && height - visible.bottom > height / 4;
    }

    public static void hideInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (imm != null) {
            // With no focused view, the decor view's window token is used instead, so the keyboard
            // can still be hidden.
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
