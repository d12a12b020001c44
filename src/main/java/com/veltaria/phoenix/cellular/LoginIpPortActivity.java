/*
 * Asks for the server IP and port, saves them in default shared preferences, then probes the
 * server's connection-status URL before opening LoginActivity. Both the save button and every
 * onResume go through doConfigureipport, which probes only when the stored values pass the length
 * checks. doRequest shows a progress dialog, then uses a background thread to fetch the URL
 * through CustomHttpClient and post the body to a Handler. The Handler opens LoginActivity when
 * the response contains "MARSExin OK" and otherwise shows an error dialog.
 */
package com.veltaria.phoenix.cellular;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class LoginIpPortActivity extends Activity {

	private EditText edtport, edtip;
	private Button btnsetup, btncancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ipportsetting);

		try {

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

		} catch (Exception e) {

		}

		// The port field uses the setuserid view id, and the IP field uses setserverno.
		edtport = (EditText) findViewById(R.id.setuserid);
		edtip = (EditText) findViewById(R.id.setserverno);

		btnsetup = (Button) findViewById(R.id.setsave);
		btncancel = (Button) findViewById(R.id.setcancel);

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String ip = sharedPrefs.getString(Apputils.IP_PREFERENCE, "");
		String port = sharedPrefs.getString(Apputils.PORT_PREFERENCE, "");

		edtport.setText(port);
		edtip.setText(ip);

		btnsetup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String ip = edtip.getText().toString().trim();
				String port = edtport.getText().toString().trim();

				if (ip.length() <= 3) {

					getInfoDialog("Invalid IP.");

				} else if (port.length() <= 1) {

					getInfoDialog("Invalid PORT.");

				} else {

					SharedPreferences sharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(LoginIpPortActivity.this);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString(Apputils.IP_PREFERENCE, ip);
					editor.putString(Apputils.PORT_PREFERENCE, port);
					editor.commit();

					// doConfigureipport rereads the values just committed rather than these
					// locals.
					doConfigureipport();

				}

			}
		});

		btncancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish plus moveTaskToBack closes this screen and sends the whole task to the
				// background.
				finish();
				moveTaskToBack(true);
			}
		});
	}

	protected void doConfigureipport() {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String ip = sharedPrefs.getString(Apputils.IP_PREFERENCE, "");
		String port = sharedPrefs.getString(Apputils.PORT_PREFERENCE, "");

		try {

			// These match the save button's thresholds, so on a first launch with nothing stored,
			// onResume makes no request.
			if (ip.length() > 3 && port.length() > 1) {
				doRequest();
			}
		} catch (Exception e) {
			// Exceptions from doRequest are only printed; the screen stays as it is.
			e.printStackTrace();
		}
	}

	private void doRequest() throws Exception {

		final ProgressDialog progressDialog = new ProgressDialog(this,
				R.style.MyTheme);

		progressDialog.setMessage("Please Wait...");

		progressDialog.show();

		// The network call runs off the UI thread, and its result returns through the Handler
		// field below.
		Thread t = new Thread() {
			public void run() {
				int wait = 0;
				// Waits in 100 ms steps until 300 ms have passed, so the progress dialog shows
				// before the request. An interrupt ends the wait early, but the request still
				// runs.
				while (wait < 300) {
					try {
						sleep(100);
						wait += 100;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}

				Message grpresp = Message.obtain();
				grpresp.what = 2;

				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(LoginIpPortActivity.this);

				String ip = sharedPrefs.getString(
						Apputils.IP_PREFERENCE, "");
				String port = sharedPrefs.getString(
						Apputils.PORT_PREFERENCE, "");

				String url = Apputils.CONFIG_URL_PARAMETERS
						.replaceAll("<ip>", ip).replaceAll(
								"<port>", port);

				String res = "";

				System.out.println("url==" + url);

				try {
					res = CustomHttpClient.executeHttpGet(url);
					System.out.println("res==" + res);
				} catch (Exception e) {
					// This fixed text lacks the success marker, so any failure leads the handler
					// to the error dialog.
					res = "Server Connection Error.";
					e.printStackTrace();
				}

				// Build a bundle with all data
				Bundle b = new Bundle();
				b.putString("text", res);
				grpresp.setData(b);

				// Send it to UI thread
				grpmessageHandler2.sendMessage(grpresp);
			}

			// The no-argument Handler binds to the looper of the creating thread. This field is
			// initialised while the Thread object is built on the UI thread in doRequest, so
			// handleMessage runs there and may touch dialogs and start activities.
			private Handler grpmessageHandler2 = new Handler() {
				public void handleMessage(Message grpmsg2) {
					super.handleMessage(grpmsg2);

					switch (grpmsg2.what) {
					case 2:

						String res = grpmsg2.getData().getString("text");

						// Strips markup before the marker test, e.g. a body of "<b>MARSExin
						// OK</b>" still matches.
						res = Html.fromHtml(res).toString();

						if (res.contains("MARSExin OK")) {
							finish();
							Intent intent = new Intent(
									LoginIpPortActivity.this, LoginActivity.class);
							startActivity(intent);
						} else {
							getInfoDialog("Error to connect your IP/PORT.");
						}
						// The progress dialog is dismissed on both branches, after the outcome is
						// handled.
						progressDialog.dismiss();
						break;

					default:
						break;
					}
				}
			};
		};
		t.start();
	}

	/**
	 * Shows msg in a full-width, non-cancelable customdialog whose OK and Cancel buttons both just
	 * dismiss it.
	 */
	private void getInfoDialog(String msg) {
		final Dialog dialog2 = new Dialog(LoginIpPortActivity.this);
		dialog2.getWindow();
		dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog2.setContentView(R.layout.customdialog);
		dialog2.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		TextView txttitle = (TextView) dialog2
				.findViewById(R.id.textViewtitle1);
		txttitle.setText("Info!!!");

		final TextView textmsg = (TextView) dialog2
				.findViewById(R.id.textViewmsg1);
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
		// Runs on every return to this screen, including the first start, so saved settings
		// trigger the probe without a tap.
		doConfigureipport();
	}

	@Override
	public void onBackPressed() {
		// The default back handling already finishes the screen; the task is then moved to the
		// background as Cancel does.
		super.onBackPressed();
		finish();
		moveTaskToBack(true);
	}
}
