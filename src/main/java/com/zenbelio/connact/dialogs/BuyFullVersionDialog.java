package com.zenbelio.connact.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.vending.billing.InAppBilling;
import com.zenbelio.connact.R;
import com.zenbelio.connact.events.ShowErrorMessageToUserEvent;
import com.zenbelio.connact.repository.SecuredSharedPreferences;
import com.octo.android.robospice.SpiceManager;

import de.greenrobot.event.EventBus;

/**
 * Offers the full version. Only a purchase that the store reports as paid unlocks it.
 */
public class BuyFullVersionDialog {

	public interface OnResultHandler {
		void onPurchaseFinished(boolean purchased);
	}

	private final Activity activity;
	private final OnResultHandler onResultHandler;

	public BuyFullVersionDialog(Activity activity, SpiceManager spiceManager, OnResultHandler onResultHandler) {
		this.activity = activity;
		this.onResultHandler = onResultHandler;
	}

	public void showFullVersionDialog() {
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(R.string.full_version_title).setMessage(R.string.full_version_body)
		        .setNegativeButton(R.string.cancel, null)
		        .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        InAppBilling.purchase(activity, activity.getString(R.string.full_version_sku),
				                new InAppBilling.OnPurchaseFinishedListener() {
					                @Override
					                public void onPurchaseFinished(String sku, boolean purchased) {
						                if (purchased) {
							                new SecuredSharedPreferences(activity).setFullVersion(true);
						                } else {
							                EventBus.getDefault().post(new ShowErrorMessageToUserEvent(activity.getString(R.string.full_version_not_bought)));
						                }
						                if (onResultHandler != null) {
							                onResultHandler.onPurchaseFinished(purchased);
						                }
					                }
				                });
			        }
		        }).show();
	}
}
