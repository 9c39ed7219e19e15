// Part of the stand-in for the pull-to-refresh library (see PullToRefreshBase).
package com.handmark.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor
{
	void setEmptyView(View emptyView);

	void setEmptyViewInternal(View emptyView);
}
