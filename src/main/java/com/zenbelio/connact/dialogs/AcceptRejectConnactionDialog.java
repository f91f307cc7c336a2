package com.zenbelio.connact.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenbelio.connact.R;
import com.zenbelio.connact.model.Connaction;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.services.ConnactionService;
import com.zenbelio.connact.services.ProfileService;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;
import com.zenbelio.connact.services.ServiceCallOnlyFirstResultListener;
import com.octo.android.robospice.SpiceManager;

/**
 * Offers a pending connaction request, naming the requesting user, to accept or to reject.
 */
public class AcceptRejectConnactionDialog {

	public interface OnResultHandler {
		void onAcceptConnaction(Connaction connaction);

		void onRejectConnaction(Connaction connaction);

		void onFailure(int errorCode, String errorMessage);
	}

	private final Activity activity;
	private final SpiceManager spiceManager;
	private final ConnactionService connactionService;
	private final ProfileService profileService;
	private final OnResultHandler onResultHandler;

	public AcceptRejectConnactionDialog(Activity activity, SpiceManager spiceManager, ConnactionService connactionService,
	        ProfileService profileService, OnResultHandler onResultHandler) {
		this.activity = activity;
		this.spiceManager = spiceManager;
		this.connactionService = connactionService;
		this.profileService = profileService;
		this.onResultHandler = onResultHandler;
	}

	public void showConnactionDialog(final Connaction connaction) {
		profileService.getProfile(spiceManager, false, connaction.getRequestUserId(), new ServiceCallOnlyFirstResultListener<Profile>() {
			@Override
			public void onRequestFailure(int errorCode, String errorMessage) {
				onResultHandler.onFailure(errorCode, errorMessage);
			}

			@Override
			public void onRequestSuccess(Profile profile) {
				if (activity.isFinishing()) {
					return;
				}
				String name = profile == null ? "" : profile.getFullName();
				new AlertDialog.Builder(activity).setTitle(R.string.connaction_request_title)
				        .setMessage(activity.getString(R.string.connaction_request_body, name))
				        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
						        connactionService.acceptConnaction(spiceManager, connaction, new ResultListener(connaction, true));
					        }
				        }).setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
						        connactionService.ignoreConnaction(spiceManager, connaction, new ResultListener(connaction, false));
					        }
				        }).show();
			}
		});
	}

	private class ResultListener extends ServiceCallBothResultsResultListener<Void> {
		private final Connaction connaction;
		private final boolean accepted;

		ResultListener(Connaction connaction, boolean accepted) {
			this.connaction = connaction;
			this.accepted = accepted;
		}

		@Override
		public void onRequestFailure(int errorCode, String errorMessage) {
			onResultHandler.onFailure(errorCode, errorMessage);
		}

		@Override
		public void onRequestSuccess(Void result) {
			if (accepted) {
				onResultHandler.onAcceptConnaction(connaction);
			} else {
				onResultHandler.onRejectConnaction(connaction);
			}
		}
	}
}
