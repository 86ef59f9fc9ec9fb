/*
 * Runs on the UI thread after a buildCarousel list changes scroll state, and acts only when a
 * carousel has become idle. It records the first completely visible position as lastPosition, then
 * tracks the last visible item through showVisibleItemOf.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

class PositionStateTask implements Runnable {
    final PositionScrollListener listener;
    final int state;

    PositionStateTask(PositionScrollListener listener, int state) {
        this.listener = listener;
        this.state = state;
    }

    @Override
    public void run() {

        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            if (listener.contentPage.isCarousel()) {
                int position = listener.manager.findFirstCompletelyVisibleItemPosition();
                if (ContentPage.getLastPosition(listener.contentPage) != position) {
                    ContentPage.setLastPosition(listener.contentPage, position);
                }
                ContentPage.showVisibleItemOf(listener.contentPage, listener.manager);
            }
        }
    }
}
