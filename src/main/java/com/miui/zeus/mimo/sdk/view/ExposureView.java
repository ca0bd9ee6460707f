/*
 * Both visibility hooks lead to notifyShown, which turns a boolean into onResume or onPause.
 * Nothing remembers the last state, so the listener may hear the same call twice in a row.
 */
package com.miui.zeus.mimo.sdk.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * A zero-size view put into an ad's container: it tells its listener when the container comes
 * on screen (attached or made visible) and when it leaves it (detached or hidden).
 */
public class ExposureView extends View {
    public ExposureListener listener;

    public interface ExposureListener {
        void onResume();

        void onPause();
    }

    public ExposureView(ViewGroup container) {
        super(container.getContext());
        // Zero size keeps it from taking space or being seen, while its visibility still follows
        // the container and its window.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    }

    public void setOnShownListener(ExposureListener listener) {
        this.listener = listener;
    }

    // Called on attach and detach as well as when the window is shown or hidden.
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        notifyShown(visibility == VISIBLE);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown checks every ancestor, so hiding the container, not only this view, counts as
        // hidden.
        notifyShown(isShown());
    }

    private void notifyShown(boolean shown) {
        // Events that arrive before a listener is set are dropped, not replayed later.
        if (listener == null) {
            return;
        }
        if (shown) {
            listener.onResume();
        } else {
            listener.onPause();
        }
    }
}
