/*
 * Scroll listener for buildCarousel lists. Every scroll event is posted to the UI thread as a
 * PositionUpdateTask, which saves the cursor. Every state change is posted as a PositionStateTask,
 * which tracks the settled item.
 */
package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class PositionScrollListener extends RecyclerView.OnScrollListener {
    final ContentPage contentPage;
    final LinearLayoutManager manager;

    PositionScrollListener(ContentPage contentPage, LinearLayoutManager manager) {
        this.contentPage = contentPage;
        this.manager = manager;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        contentPage.getActivity().runOnUiThread(new PositionStateTask(this, newState));
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        contentPage.getActivity().runOnUiThread(new PositionUpdateTask(this));
    }
}
