/*
 * Runs on the UI thread after a carousel list from buildScrollSnap changes scroll state. Once the
 * list is idle on a new first completely visible item, it records that item as the selection.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.actiondata.VariableRegistry;

class ScrollStateTask implements Runnable {
    final ListScrollListener listener;
    final int state;

    ScrollStateTask(ListScrollListener listener, int state) {
        this.listener = listener;
        this.state = state;
    }

    @Override
    public void run() {

        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            if (listener.contentPage.isCarousel()) {
                int position = listener.manager.findFirstCompletelyVisibleItemPosition();
                if (ContentPage.getLastPosition(listener.contentPage) != position) {
                    // The entry is written as the display name plus "[selected]:" plus the
                    // position, for example ending in [selected]:3. onPageAvailable reads the
                    // selection back under the display name plus "[selected]".
                    VariableRegistry.getInstance().storeSelection(
                            listener.contentPage.getDisplayName() + "[selected]" + ":" + position
                    );

                    // Update targetIndex so children know which is selected position
                    listener.contentPage.setTargetIndex(position);

                    // Updated last, so the same position is not stored again on the next idle
                    // state.
                    ContentPage.setLastPosition(listener.contentPage, position);
                }

            }

        }
    }
}
