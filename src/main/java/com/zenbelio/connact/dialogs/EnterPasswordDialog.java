package com.zenbelio.connact.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.zenbelio.connact.R;
import com.zenbelio.connact.events.ShowErrorMessageToUserEvent;
import com.zenbelio.connact.model.Event;
import com.octo.android.robospice.SpiceManager;

import de.greenrobot.event.EventBus;

/**
 * Asks the password of a protected event. The right password is remembered on the stored event,
 * so it is not asked again; a wrong or empty one is refused with a message.
 */
public class EnterPasswordDialog {

	public interface OnResultHandler {
		void onPasswordAccepted(Event event);

		void onPasswordRejected(Event event);
	}

	private final Activity activity;
	private final OnResultHandler onResultHandler;

	public EnterPasswordDialog(Activity activity, SpiceManager spiceManager, OnResultHandler onResultHandler) {
		this.activity = activity;
		this.onResultHandler = onResultHandler;
	}

	public void showPasswordDialog(final Event event) {
		final EditText passwordText = new EditText(activity);
		passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(activity).setTitle(R.string.enter_password_title).setMessage(R.string.enter_password_body)
		        .setView(passwordText).setNegativeButton(R.string.cancel, null)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        String password = passwordText.getText().toString();
				        if (password.equals(event.getPassword())) {
					        Event storedEvent = Event.findByEventId(event.getEventId());
					        if (storedEvent != null) {
						        storedEvent.setRememberedPassword(password);
						        storedEvent.save();
					        }
					        onResultHandler.onPasswordAccepted(event);
				        } else {
					        EventBus.getDefault().post(new ShowErrorMessageToUserEvent(false, activity.getString(R.string.wrong_password)));
					        onResultHandler.onPasswordRejected(event);
				        }
			        }
		        }).show();
	}
}
