/*
 * Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), which no registry serves:
 * the label proxy of the pull header. Only the members the app calls.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    /** Shows a second line ("last updated ...") under the pull header's state text. */
    void setLastUpdatedLabel(CharSequence label);
}
