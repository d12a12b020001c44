/*
 * Robolectric tests for the app's first screens: server setup, login, the main menu and leaving
 * it. Each test launches an activity, types into its fields and clicks its buttons. It then checks
 * the dialog message shown, or which activity is started next. Later screens are reached through
 * the earlier ones, so the stored IP, port and login details carry from one step to the next.
 */
package com.veltaria.phoenix.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;


public class StartTest extends AppTestBase {

	@Test
	public void serverSetupChecksFieldsAndConnection() throws Exception {
		LoginIpPortActivity start = launch();
		// "1.2" has too few parts for an IP, so the IP check fails before the port is looked at.
		type(start, R.id.setserverno, "1.2");
		start.findViewById(R.id.setsave).performClick();
		assertEquals("Invalid IP.", dialogText());
		type(start, R.id.setserverno, "127.0.0.1");
		// With a valid IP, the port "1" is still expected to be rejected, so the port has its own
		// check.
		type(start, R.id.setuserid, "1");
		start.findViewById(R.id.setsave).performClick();
		assertEquals("Invalid PORT.", dialogText());

		type(start, R.id.setuserid, String.valueOf(closedPort()));
		start.findViewById(R.id.setsave).performClick();
		// The connection result comes after the click returns, so the test settles before reading
		// the dialog.
		settle();
		assertEquals("Error to connect your IP/PORT.", dialogText());
		assertNull(shadowOf(start).getNextStartedActivity());

		type(start, R.id.setuserid, String.valueOf(server.port()));
		start.findViewById(R.id.setsave).performClick();
		settle();
		next(start, LoginActivity.class);
		// The setup screen finishes itself once it moves on to login, so it is no longer in the
		// back stack.
		assertTrue(start.isFinishing());

		// the saved IP and port are checked again on the next start, with no tap
		LoginIpPortActivity again = launch();
		settle();
		next(again, LoginActivity.class);

		// the check waits for the server off the main thread
		replying("MARSExin OK");
		LoginIpPortActivity checked = launch();
		settle();
		next(checked, LoginActivity.class);

		LoginIpPortActivity third = launch();
		// Cancel only finishes the screen; no connection check is run.
		third.findViewById(R.id.setcancel).performClick();
		assertTrue(third.isFinishing());
	}

	@Test
	public void loginChecksFieldsAndOpensMainMenu() throws Exception {
		LoginActivity login = serverSetup();
		// The user id, password and authorised number are fixed one at a time. Each new message
		// therefore shows that the fields before it now pass.
		type(login, R.id.setuserid, "u");
		login.findViewById(R.id.setsave).performClick();
		assertEquals("Invalid User Id.", dialogText());
		type(login, R.id.setuserid, USER);
		type(login, R.id.setpassword, "p");
		login.findViewById(R.id.setsave).performClick();
		assertEquals("Invalid Password", dialogText());
		type(login, R.id.setpassword, PASSWORD);
		type(login, R.id.setauthno, "98765");
		login.findViewById(R.id.setsave).performClick();
		assertEquals("Invalid Authorised Number.", dialogText());
		type(login, R.id.setauthno, AUTHNO);
		login.findViewById(R.id.setsave).performClick();
		next(login, MainActivityIpPort.class);

		// stored details skip the screen; Cancel clears id and authorised number
		LoginIpPortActivity start = launch();
		settle();
		LoginActivity again = next(start, LoginActivity.class);
		next(again, MainActivityIpPort.class);
		again.findViewById(R.id.setcancel).performClick();
		next(again, LoginIpPortActivity.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(again);
		// The id and authorised number read back as "" rather than null, so Cancel overwrites
		// those keys instead of removing them; the password is kept.
		assertEquals("", prefs.getString(Apputils.USERID_PREFERENCE, null));
		assertEquals("", prefs.getString(Apputils.AUTHNO_PREFERENCE, null));
		assertEquals(PASSWORD, prefs.getString(Apputils.PASSWORD_PREFERENCE, null));
	}

	@Test
	public void mainMenuShowsTwelveTilesAndOperatorGrids() throws Exception {
		MainActivityIpPort main = login();
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		ListAdapter tiles = grid.getAdapter();
		// Each of the 12 tiles must show its adapter item as the label and have an icon.
		assertEquals(12, tiles.getCount());
		for (int i = 0; i < 12; i++) {
			View tile = tiles.getView(i, null, grid);
			assertEquals(tiles.getItem(i), ((TextView) tile.findViewById(R.id.textViewgrid)).getText().toString());
			assertTrue(((ImageView) tile.findViewById(R.id.imageViewrecharge)).getDrawable() != null);
		}
		String[] grids = { "Mobile", "DTH", "Postpaid" };
		// Expected operator counts per grid, in the same order as grids. Rendering the view at
		// count - 1 checks that the last operator also has an image.
		int[] operators = { 8, 8, 5 };
		for (int g = 0; g < grids.length; g++) {
			tap(main, grids[g]);
			GridView operatorGrid = (GridView) dialog().findViewById(R.id.gridoperator);
			assertEquals(operators[g], operatorGrid.getAdapter().getCount());
			ImageView image = (ImageView) operatorGrid.getAdapter().getView(operators[g] - 1, null, operatorGrid);
			assertTrue(image.getDrawable() != null);
			// Dismissing the dialog means each loop pass opens its own operator dialog.
			dialog().dismiss();
		}
	}

	@Test
	public void backOnMainMenuAsksThenExitsAndStopsPoller() throws Exception {
		MainActivityIpPort main = login();
		main.onBackPressed();
		assertEquals("Are you sure want to Exit?", dialogText());
		click(R.id.BTN_CANCEL1);
		assertFalse(main.isFinishing());
		// After Cancel, a task is still scheduled on the main looper, so the poller keeps running.
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		main.onBackPressed();
		click(R.id.BTN_OK1);
		// Idling runs the pending main-thread work, so the finish completes before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// A next scheduled time of 0 means no task is left on the main looper, so the poller has
		// stopped.
		assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
	}
}
