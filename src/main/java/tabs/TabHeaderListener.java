/*
 * Layout callback for one TabHeader: after layout it allows immediate selection and replays the
 * pending position through updateSelection and applyPendingScroll.
 */
package tabs;

import com.quaridor.ccmd.ui.ComponentGroup;

class TabHeaderListener implements ComponentGroup.LayoutCallback {

    final TabHeader tabHeader;

    TabHeaderListener(TabHeader tabHeader){
        this.tabHeader = tabHeader;
    }

    @Override
    public void onLayoutComplete() {
        tabHeader.setScrollPending(true);

       tabHeader.updateSelection(
               tabHeader.getPendingScrollPosition());

       tabHeader.applyPendingScroll(
               tabHeader.getPendingScrollPosition());
    }
}
