// Stand-in for the pull-to-refresh library: the text part of its loading indicator, as the app
// uses it (only the "last updated" label is set).
package com.handmark.pulltorefresh.library;

/**
 * Only setLastUpdatedLabel; the library's interface has more setters.
 */
public interface ILoadingLayout {

	/** Shows the label (e.g. the time of the last refresh) in the header area. */
	void setLastUpdatedLabel(CharSequence label);
}
