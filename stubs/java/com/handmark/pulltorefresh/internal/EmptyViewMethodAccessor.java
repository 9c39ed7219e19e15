package com.handmark.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor
{
	void setEmptyView(View emptyView);

	void setEmptyViewInternal(View emptyView);
}
