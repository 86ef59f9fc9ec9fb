package app.ui;

import android.view.ViewTreeObserver;

import com.quaridor.ccmd.ui.UiComponent;

/**
 * Scrolls the stacked view back to the saved scrollX and scrollY. The listener is never removed,
 * so the saved offsets are reapplied on every layout pass.
 */
class ScrollRestorer implements ViewTreeObserver.OnGlobalLayoutListener {
    final ContentPage contentPage;

    ScrollRestorer(ContentPage contentPage) {
        this.contentPage = contentPage;
    }

    @Override
    public void onGlobalLayout() {

        Integer scrollX = UiComponent.getStaticInteger(contentPage.getRoot().getName(), contentPage.instanceTag,"scrollX");
        Integer scrollY = UiComponent.getStaticInteger(contentPage.getRoot().getName(), contentPage.instanceTag,"scrollY");

        //scroll value will be null if there is no data set earlier
        //there is no need to scroll if we dont have any values
        if (scrollX != null && scrollY != null && (scrollX > 0 || scrollY > 0)) {
            ContentPage.getScrollView(contentPage).scrollTo(scrollX, scrollY);
        }
    }
}
