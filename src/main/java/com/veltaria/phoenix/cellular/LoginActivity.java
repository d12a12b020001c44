/*
 * Collects the user id, password and ten-character authorised number, stores them in default
 * shared preferences under the Apputils keys, and moves on to MainActivityIpPort. onCreate fills
 * the fields from those preferences. onResume skips the screen when the stored values already pass
 * the save button's checks. Cancel and Back both clear the user id and authorised number but keep
 * the password, then return to LoginIpPortActivity.
 */
package com.veltaria.phoenix.cellular;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class LoginActivity extends Activity {

	private EditText edtusrid, edtpassword, edtauthno;
	private Button btnsetup, btncancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragmentsetting);

		try {

			// Sets the thread policy to permit everything, so StrictMode does not flag later work
			// on the UI thread. On GINGERBREAD or earlier the policy is left untouched, and any
			// exception here is ignored.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

		} catch (Exception e) {

		}

		edtusrid = (EditText) findViewById(R.id.setuserid);
		edtpassword = (EditText) findViewById(R.id.setpassword);
		edtauthno = (EditText) findViewById(R.id.setauthno);

		btnsetup = (Button) findViewById(R.id.setsave);
		btncancel = (Button) findViewById(R.id.setcancel);

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String usrid = sharedPrefs.getString(Apputils.USERID_PREFERENCE, "");
		// "RECHARGE" is shown when no password is saved; at eight characters it passes the
		// password check by itself.
		String pass = sharedPrefs.getString(Apputils.PASSWORD_PREFERENCE,
				"RECHARGE");
		String authno = sharedPrefs.getString(Apputils.AUTHNO_PREFERENCE, "");

		edtusrid.setText(usrid);
		edtpassword.setText(pass);
		edtauthno.setText(authno);

		btnsetup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String ui = edtusrid.getText().toString().trim();
				String pw = edtpassword.getText().toString().trim();
				String an = edtauthno.getText().toString().trim();

				// The checks run in order and stop at the first failure: user id and password need
				// at least two characters after trimming, and the authorised number exactly ten.
				// For example "ab", "xy", "12345" shows only "Invalid Authorised Number.".
				if (ui.length() <= 1) {

					getInfoDialog("Invalid User Id.");

				} else if (pw.length() <= 1) {

					getInfoDialog("Invalid Password");

				} else if (an.length() != 10) {

					getInfoDialog("Invalid Authorised Number.");

				} else {

					SharedPreferences sharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(LoginActivity.this);

					SharedPreferences.Editor editor = sharedPrefs.edit();

					editor.putString(Apputils.USERID_PREFERENCE, ui);
					editor.putString(Apputils.PASSWORD_PREFERENCE, pw);
					editor.putString(Apputils.AUTHNO_PREFERENCE, an);

					// commit writes synchronously, so the values are stored before this screen
					// finishes and MainActivityIpPort starts.
					editor.commit();

					finish();

					Intent intent = new Intent(LoginActivity.this,
							MainActivityIpPort.class);
					startActivity(intent);

				}

			}
		});

		btncancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(LoginActivity.this);
				SharedPreferences.Editor editor = sharedPrefs.edit();

				// The password is not cleared, so only the user id and authorised number must be
				// re-entered before onResume will skip this screen again.
				editor.putString(Apputils.USERID_PREFERENCE, "");
				editor.putString(Apputils.AUTHNO_PREFERENCE, "");

				editor.commit();

				finish();

				Intent intent = new Intent(LoginActivity.this,
						LoginIpPortActivity.class);
				startActivity(intent);

			}
		});
	}

	/**
	 * Shows msg in a full-width dialog from the customdialog layout that cannot be cancelled by
	 * tapping outside. Long text scrolls, and both the OK and Cancel buttons only dismiss it.
	 */
	private void getInfoDialog(String msg) {
		final Dialog dialog2 = new Dialog(LoginActivity.this);
		dialog2.getWindow();
		dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog2.setContentView(R.layout.customdialog);
		dialog2.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		TextView txttitle = (TextView) dialog2
				.findViewById(R.id.textViewtitle1);
		txttitle.setText("Info!!!");

		TextView textmsg = (TextView) dialog2.findViewById(R.id.textViewmsg1);
		textmsg.setText(msg);
		textmsg.setMovementMethod(new ScrollingMovementMethod());

		dialog2.setCancelable(false);

		Button buttonOK = (Button) dialog2.findViewById(R.id.BTN_OK1);

		buttonOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog2.dismiss();
			}
		});

		Button buttonCancel = (Button) dialog2.findViewById(R.id.BTN_CANCEL1);

		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog2.dismiss();

			}
		});
		dialog2.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String usrid = sharedPrefs.getString(Apputils.USERID_PREFERENCE, "");
		String pass = sharedPrefs.getString(Apputils.PASSWORD_PREFERENCE,
				"RECHARGE");
		String authno = sharedPrefs.getString(Apputils.AUTHNO_PREFERENCE, "");

		// Skip the login screen when valid credentials are already stored
		if (usrid.length() > 1 && pass.length() > 1 && authno.length() == 10) {
			// These are the same thresholds the save button applies, so any accepted save leads
			// here on the next resume.
			finish();
			Intent intent = new Intent(LoginActivity.this,
					MainActivityIpPort.class);
			startActivity(intent);
		}

	}

	@Override
	public void onBackPressed() {
		// Activity.onBackPressed already finishes the screen; the preference reset and the launch
		// of LoginIpPortActivity still run after it.
		super.onBackPressed();

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(LoginActivity.this);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putString(Apputils.USERID_PREFERENCE, "");
		editor.putString(Apputils.AUTHNO_PREFERENCE, "");

		editor.commit();

		finish();

		Intent intent = new Intent(LoginActivity.this,
				LoginIpPortActivity.class);
		startActivity(intent);

	}
}
