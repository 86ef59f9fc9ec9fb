/*
 * Scroll listener for carousel lists built by buildScrollSnap. Each scroll event calls
 * loadMoreIfNeeded, and each scroll state change is posted to the UI thread as a ScrollStateTask,
 * which records the selection once scrolling stops.
 */
package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class ListScrollListener extends RecyclerView.OnScrollListener {
    final ContentPage contentPage;
    final LinearLayoutManager manager;

    ListScrollListener(ContentPage contentPage, LinearLayoutManager manager) {
        this.contentPage = contentPage;
        this.manager = manager;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        contentPage.getActivity().runOnUiThread(new ScrollStateTask(this, newState));
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        ContentPage.loadMoreOf(ListScrollListener.this.contentPage, manager, dy);
    }
}
