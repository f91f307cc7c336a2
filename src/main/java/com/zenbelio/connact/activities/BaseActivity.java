package com.zenbelio.connact.activities;

import android.app.AlertDialog;

import com.zenbelio.connact.ConnactSpiceService;
import com.zenbelio.connact.MainApplication;
import com.zenbelio.connact.R;
import com.zenbelio.connact.events.ShowActionBarTitleEvent;
import com.zenbelio.connact.events.ShowErrorMessageToUserEvent;
import com.octo.android.robospice.SpiceManager;

import de.greenrobot.event.EventBus;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the app's screens. Runs a SpiceManager between onStart and onStop when the screen uses
 * one, and while resumed shows error messages and action bar titles posted on the event bus.
 */
public abstract class BaseActivity extends RoboFragmentActivity {

	private final boolean usesSpiceManager;

	private final SpiceManager spiceManager = new SpiceManager(ConnactSpiceService.class);

	public BaseActivity(boolean usesSpiceManager) {
		this.usesSpiceManager = usesSpiceManager;
	}

	public SpiceManager getSpiceManager() {
		return spiceManager;
	}

	@Override
	protected void onStart() {
		if (usesSpiceManager) {
			spiceManager.start(this);
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication.activityResumed();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause() {
		EventBus.getDefault().unregister(this);
		MainApplication.activityPaused();
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (spiceManager.isStarted()) {
			spiceManager.shouldStop();
		}
		super.onStop();
	}

	public void onEvent(ShowErrorMessageToUserEvent event) {
		if (!isFinishing()) {
			new AlertDialog.Builder(this).setTitle(event.getSubTitle()).setMessage(event.getMessage())
			        .setPositiveButton(R.string.ok, null).show();
		}
	}

	public void onEvent(ShowActionBarTitleEvent event) {
		getActionBar().setTitle(event.getTitle());
	}
}
