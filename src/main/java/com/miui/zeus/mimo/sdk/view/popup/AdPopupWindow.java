/*
 * Wraps PopupWindow so a listener hears onShow after a successful showAt, and onClose from the
 * dismiss listener, whichever way the window closes: cancel or an outside touch.
 */
package com.miui.zeus.mimo.sdk.view.popup;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A PopupWindow over an activity that tells its listener when it shows and when it closes.
 */
public class AdPopupWindow extends PopupWindow {
    public PopupWindowListener windowListener;

    public interface PopupWindowListener {
        void onShow(AdPopupWindow adPopupWindow);

        void onClose(AdPopupWindow adPopupWindow);
    }

    public AdPopupWindow(Activity activity) {
        super(activity);
        // The dismiss listener is set in the constructor; calling setOnDismissListener later would
        // replace it and silence onClose.
        setOnDismissListener(() -> {
            if (windowListener != null) {
                windowListener.onClose(this);
            }
        });
    }

    public void setOnWindowListener(PopupWindowListener listener) {
        this.windowListener = listener;
    }

    /** Whether a touch outside the window closes it. */
    public void setOutsideDismiss(boolean outsideDismiss) {
        setOutsideTouchable(outsideDismiss);
        // Focus follows the same flag, so with outsideDismiss false the window takes no focus
        // either.
        setFocusable(outsideDismiss);
    }

    public void setAdContentView(View view) {
        setContentView(view);
    }

    public void showAt(View anchor, int gravity, int x, int y) {
        showAtLocation(anchor, gravity, x, y);
        // onShow fires only if the window is actually showing after the call.
        if (isShowing() && windowListener != null) {
            windowListener.onShow(this);
        }
    }

    public boolean isWindowShowing() {
        return isShowing();
    }

    public void cancel() {
        // dismiss triggers the dismiss listener set in the constructor, so cancel also reaches
        // onClose.
        dismiss();
    }
}
