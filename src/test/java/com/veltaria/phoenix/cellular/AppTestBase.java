package com.veltaria.phoenix.cellular;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import stubs.RechargeServer;

/** Starts the server stand-in and walks the app from its launcher, as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** The password holds $, \ and &, which a regex replacement and a URL's query read as their own. */
	static final String USER = "retailer", PASSWORD = "se$cr\\et&1", AUTHNO = "9876543210", PIN = "1234";
	/** How long the stand-in keeps an accepted recharge pending. */
	static final long PENDING_MILLIS = 4000;

	RechargeServer server;
	HttpServer fake;

	@Before
	public void startServer() throws Exception {
		MainActivityIpPort.gcmMessageDataSource = null;
		server = new RechargeServer(0, PENDING_MILLIS, USER + ":" + PASSWORD + ":" + AUTHNO + ":" + PIN + ":1000");
	}

	@After
	public void stopServer() {
		server.stop();
		if (fake != null) {
			fake.stop(0);
		}
	}

	/**
	 * Points the app at a server of this machine that answers every request with that reply, or,
	 * where the app waits for it on the main thread, with "asked on the main thread".
	 */
	void replying(String reply) throws IOException {
		Thread main = Looper.getMainLooper().getThread();
		fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fake.createContext("/", ex -> {
			String body = reply;
			for (StackTraceElement frame : main.getStackTrace()) {
				if (frame.getClassName().equals(CustomHttpClient.class.getName())) {
					body = "asked on the main thread";
				}
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		fake.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Apputils.IP_PREFERENCE, "127.0.0.1")
				.putString(Apputils.PORT_PREFERENCE, String.valueOf(fake.getAddress().getPort())).commit();
	}

	/**
	 * Lets the app's request threads post (after about 300 ms each) and runs what they posted,
	 * until no "Please Wait..." dialog is showing.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(400);
			shadowOf(Looper.getMainLooper()).idle();
			if (i > 0 && !(dialog() instanceof ProgressDialog && dialog().isShowing())) {
				return;
			}
		}
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The view of that id in an activity, a dialog or a view. */
	static View find(Object in, int id) {
		return in instanceof Activity ? ((Activity) in).findViewById(id)
				: in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
	}

	static String text(Object in, int id) {
		return ((TextView) find(in, id)).getText().toString();
	}

	static String dialogText() {
		return text(dialog(), R.id.textViewmsg1);
	}

	static void click(int id) {
		dialog().findViewById(id).performClick();
	}

	static void type(Object in, int id, String value) {
		((EditText) find(in, id)).setText(value);
	}

	/** The field that the open form put first in that table row. */
	static EditText field(int rowId) {
		TableRow row = (TableRow) dialog().findViewById(rowId);
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof EditText) {
				return (EditText) row.getChildAt(i);
			}
		}
		throw new AssertionError("no field in row");
	}

	static void tap(GridView grid, String caption) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (caption.equals(grid.getAdapter().getItem(i))) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no tile " + caption);
	}

	static void tap(MainActivityIpPort main, String caption) {
		tap((GridView) main.findViewById(R.id.gridView1), caption);
	}

	/** Submits the open form, confirms it and returns the reply the app shows. */
	static String submit() throws InterruptedException {
		click(R.id.BTN_OK);
		return confirm();
	}

	static String confirm() throws InterruptedException {
		click(R.id.BTN_OK1);
		settle();
		return dialogText();
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The sourceref of the app's latest recharge or transfer request. */
	static String sourceref(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString(Apputils.RANDOM_PREFERENCE, "");
	}

	/** A port of this machine where nothing listens. */
	static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	LoginIpPortActivity launch() {
		return Robolectric.buildActivity(LoginIpPortActivity.class).setup().get();
	}

	LoginActivity serverSetup() throws InterruptedException {
		LoginIpPortActivity start = launch();
		type(start, R.id.setserverno, "127.0.0.1");
		type(start, R.id.setuserid, String.valueOf(server.port()));
		start.findViewById(R.id.setsave).performClick();
		settle();
		return next(start, LoginActivity.class);
	}

	/** From the launcher through the server check and the login to the main menu. */
	MainActivityIpPort login() throws InterruptedException {
		LoginActivity login = serverSetup();
		type(login, R.id.setuserid, USER);
		type(login, R.id.setpassword, PASSWORD);
		type(login, R.id.setauthno, AUTHNO);
		login.findViewById(R.id.setsave).performClick();
		return next(login, MainActivityIpPort.class);
	}

	/** Mobile, DTH or Postpaid: the operator at that place, then number and amount. */
	static String recharge(MainActivityIpPort main, String tile, int operator, String number, String amount) throws InterruptedException {
		tap(main, tile);
		((GridView) dialog().findViewById(R.id.gridoperator)).performItemClick(null, operator, operator);
		field(R.id.tableRow2).setText(number);
		field(R.id.tableRow3).setText(amount);
		return submit();
	}
}
