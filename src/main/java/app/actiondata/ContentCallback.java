/*
 * Notifies a listener when a named page becomes available or unavailable.
 */
package app.actiondata;

public interface ContentCallback {
    void onPageAvailable(String pageName);
    void onPageUnavailable(String pageName);
}
