/*
 * Replacement for ActionBarSherlock 4.4.0's ShareActionProvider, which has no
 * setDisplayHistoryIconEnabled(boolean); ABS's own class is left out of the build (pom.xml).
 * It builds on ABS's ActivityChooserModel and ActivityChooserView of this package: the share
 * intent's targets ranked by the history file.
 */
package com.actionbarsherlock.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.actionbarsherlock.R;
import com.actionbarsherlock.view.ActionProvider;

public class ShareActionProvider extends ActionProvider {
	private final Context context;
	private String historyFileName = ActivityChooserModel.DEFAULT_HISTORY_FILE_NAME;
	private boolean historyIconEnabled = true;

	public ShareActionProvider(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * With the history icon disabled, the button of the most recent target stays hidden.
	 */
	@Override
	public View onCreateActionView() {
		ActivityChooserView view = new ActivityChooserView(context) {
			@Override
			protected void onMeasure(int widthSpec, int heightSpec) {
				if (!historyIconEnabled) {
					findViewById(R.id.abs__default_activity_button).setVisibility(GONE);
				}
				super.onMeasure(widthSpec, heightSpec);
			}
		};
		view.setActivityChooserModel(ActivityChooserModel.get(context, historyFileName));
		// Always the dark holo share icon here, unlike ActionBarSherlock's class, which resolves
		// the drawable from the theme's actionModeShareDrawable attribute.
		view.setExpandActivityOverflowButtonDrawable(context.getResources().getDrawable(
				R.drawable.abs__ic_menu_share_holo_dark));
		view.setProvider(this);
		return view;
	}

	public void setShareHistoryFileName(String name) {
		historyFileName = name;
	}

	public void setShareIntent(Intent intent) {
		ActivityChooserModel.get(context, historyFileName).setIntent(intent);
	}

	public void setDisplayHistoryIconEnabled(boolean enabled) {
		historyIconEnabled = enabled;
	}
}
