package com.miravo.clip.library.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

/**
 * Shows a pushed message (extra "message") and hands its "share" JSON ({feed,id} or {url}) on to
 * MainActivity with ACTION_MAIN.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{General.Log.v();}catch(Exception ce){}

		// OK opens the main screen on the shared content; dismissing the message opens nothing.
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(getIntent().getStringExtra("message"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(NotificationActivity.this, MainActivity.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.putExtra("share", getIntent().getStringExtra("share"));
						startActivity(intent);
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
