/*
 * Passes the opt-in flag and launch JSON captured by the constructor to the shared ContentCache
 * singleton as fetched content when the event fires. The stored activity reference is not read by
 * onEvent.
 */
package app.actiondata;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.melvero.common.event.EventTask;

/**
 * EventTask implementation to process startup json data.
 */
public final class LaunchEventTask implements EventTask {

    private final Boolean optInFlag;
    private final JsonData launchData;
    private final CcmdActivity activity;

    public LaunchEventTask(final Boolean optInFlag, final JsonData launchData, final CcmdActivity activity) {
        this.launchData = launchData;
        this.optInFlag = optInFlag;
        this.activity = activity;
    }


    @Override
    public void onEvent() {
        ContentCache.getInstance().notifyContentFetched(optInFlag, launchData);
    }
}
