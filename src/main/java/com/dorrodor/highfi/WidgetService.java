/*
 * Hands each widget list a ListWidgetFactory built from the application context and the incoming
 * intent.
 */
package com.dorrodor.highfi;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ListWidgetFactory(getApplicationContext(), intent);
	}
}
