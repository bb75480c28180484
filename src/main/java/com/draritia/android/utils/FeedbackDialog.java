/*
 * Builds a feedback dialog around a four-line text field and hands a non-empty message to an
 * e-mail chooser. The dialog's dismiss listener calls the closed callback, so Cancel and a
 * completed send both report it.
 */
package com.draritia.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.draritia.android.R;
import com.draritia.android.interfaces.IOnDialogClosed;

/**
 * A message to support, sent through the user's e-mail app. An empty message is refused and the
 * dialog stays. Every close reports onDialogClosed.
 */
public class FeedbackDialog {
	private Context context;
	private IOnDialogClosed closed;

	public FeedbackDialog(Context context, IOnDialogClosed closed) {
		this.context = context;
		this.closed = closed;
	}

	public void showDialog() {
		final EditText input = new EditText(context);
		input.setHint("Your message");
		input.setMinLines(4);
		// Passing null as the Send listener still creates the button. show() must run before
		// getButton, which returns the button only once the dialog exists.
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("Feedback")
				.setView(input)
				.setPositiveButton("Send", null)
				.setNegativeButton(R.string.btn_cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						closed.onDialogClosed();
					}
				})
				.show();
		// Set after show, so an empty message does not close the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because the text is trimmed, a message of only spaces or newlines counts as
				// empty and just shows the toast.
				String text = input.getText().toString().trim();
				if (text.isEmpty()) {
					Toast.makeText(context, "Please write a message first", Toast.LENGTH_SHORT).show();
					return;
				}
				// ACTION_SENDTO with a mailto URI limits the chooser to e-mail apps. The subject
				// is the app name followed by " feedback".
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
				intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " feedback");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				context.startActivity(Intent.createChooser(intent, "Send feedback"));
				// Dismissing after the chooser starts is what triggers onDismiss, and so the
				// closed callback, on the send path.
				dialog.dismiss();
			}
		});
	}
}
