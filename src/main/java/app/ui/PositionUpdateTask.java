/*
 * Runs on the UI thread for each scroll event of a buildCarousel list and follows its first
 * completely visible item.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.UiComponent;

class PositionUpdateTask implements Runnable {
    final PositionScrollListener listener;

    PositionUpdateTask(PositionScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        int position = listener.manager.findFirstCompletelyVisibleItemPosition();
        // When no item is completely visible, the last recorded position is kept, so nothing below
        // changes.
        if (position == RecyclerView.NO_POSITION) {
            position = ContentPage.getLastPosition(listener.contentPage);
        }
        // Only a real change, for example 2 to 3, updates scrollParent's target index,
        // lastPosition and the cursor that buildCarousel reads back on the next build.
        if (ContentPage.getLastPosition(listener.contentPage) != position) {
            if (listener.contentPage.scrollParent != null) {
                listener.contentPage.scrollParent.setTargetIndex(position);
            }
            ContentPage.setLastPosition(listener.contentPage, position);
            // remember the position so it can be restored on the next load
            UiComponent.putStaticValue(listener.contentPage.getRoot().getName(),
                    listener.contentPage.instanceTag,
                    "cursor",
                    ContentPage.getLastPosition(listener.contentPage)+"");
        }
    }
}
