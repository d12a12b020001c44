/*
 * Drives the Distributor menu's forms through the app against the recharge server stub. The tests
 * cover creating a child account, reading its balance, transferring money to it, listing and
 * deleting transfer records, and changing the user and the server address. Each test logs in
 * fresh. The helpers open a form from the Distributor sub-grid, fill its rows, then submit and
 * confirm it, returning the reply the app shows. Transfers are checked both on screen and in the
 * records stored through MainActivityIpPort.gcmMessageDataSource.
 */
package com.veltaria.phoenix.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DistributorTest extends AppTestBase {

	/**
	 * The ten-digit number that every test uses as the child's user id.
	 */
	private static final String CHILD = "9000000001";

	/**
	 * Taps the Distributor tile, then the tile with that caption in the grid that the opened
	 * dialog shows.
	 */
	private static void distributor(MainActivityIpPort main, String caption) {
		tap(main, "Distributor");
		tap((GridView) dialog().findViewById(R.id.gridView1), caption);
	}

	/**
	 * Fills the name and the child's number, then returns the server's reply.
	 */
	private static String createUser(MainActivityIpPort main, String name) throws InterruptedException {
		distributor(main, "Create User");
		field(R.id.tableRow1).setText(name);
		field(R.id.tableRow2).setText(CHILD);
		return submit();
	}

	/** Opens the form, checks that it and its confirm carry the caption, and cancels both. */
	private static void assertTitled(MainActivityIpPort main, String caption) {
		distributor(main, caption);
		assertEquals(caption, text(dialog(), R.id.textViewtitle));
		click(R.id.BTN_OK);
		assertEquals("Are you sure want to proceed for " + caption + " ?", dialogText());
		click(R.id.BTN_CANCEL1);
	}

	private static String transfer(MainActivityIpPort main, String amount, String pin) throws InterruptedException {
		distributor(main, "Payment Transfer");
		// Twelve digits are typed, but the field keeps only the first ten, which equal CHILD.
		field(R.id.tableRow1).setText(CHILD + "99");
		assertEquals(CHILD, field(R.id.tableRow1).getText().toString());
		field(R.id.tableRow2).setText(amount);
		field(R.id.tableRow3).setText(pin);
		return submit();
	}

	/**
	 * Asks the server for CHILD's balance and returns the reply shown.
	 */
	private static String childBalance(MainActivityIpPort main) throws InterruptedException {
		distributor(main, "Child Balance");
		field(R.id.tableRow1).setText(CHILD);
		return submit();
	}

	@Test
	public void createUserMakesChildAccount() throws Exception {
		MainActivityIpPort main = login();
		assertTitled(main, "Create User");
		String reply = createUser(main, "Asha");
		// The password and pin vary, so only their lengths are checked: six digits and four
		// digits.
		assertTrue(reply, reply.matches("User Asha created\\. userid=" + CHILD + " password=\\d{6} pin=\\d{4}"));
		// A second create with the same number is refused.
		assertEquals("User " + CHILD + " already exists.", createUser(main, "Asha"));
	}

	@Test
	public void childBalanceOfNewChild() throws Exception {
		MainActivityIpPort main = login();
		assertTitled(main, "Child Balance");
		assertTitled(main, "Payment Transfer");
		// Asked before the child exists, the server reports that there is no such account.
		assertEquals("No child account " + CHILD, childBalance(main));
		createUser(main, "Asha");
		// A new child starts with a balance of 0.
		assertEquals("Balance of " + CHILD + " (Asha) is 0", childBalance(main));
	}

	@Test
	public void paymentTransferIsStoredAsTransferRecord() throws Exception {
		MainActivityIpPort main = login();
		createUser(main, "Asha");
		// A wrong PIN is refused, and no transfer record is stored.
		assertEquals("Invalid PIN.", transfer(main, "200", "9999"));
		assertEquals(0, MainActivityIpPort.gcmMessageDataSource.getTransfers().size());

		String reply = transfer(main, "200", PIN);
		// The login account starts at 1000, the last field of the server's account string, so
		// sending 200 leaves 800.
		assertEquals("Transferred 200 to " + CHILD + " your balance is 800", reply);
		List<IpPortMessage> records = MainActivityIpPort.gcmMessageDataSource.getTransfers();
		assertEquals(1, records.size());
		assertEquals(CHILD, records.get(0).getMobile());
		// The amount is typed as 200 but stored with the "Rs." prefix.
		assertEquals("Rs.200", records.get(0).getAmount());
		assertEquals(reply, records.get(0).getResponse());
		// The child's balance rises by the 200 sent.
		assertEquals("Balance of " + CHILD + " (Asha) is 200", childBalance(main));
	}

	@Test
	public void transferReplyInAnotherFormIsShownAndNotStored() throws Exception {
		MainActivityIpPort main = login();
		String reply = "Rs.200 transferred to " + CHILD + " successfully.";
		// Every request now goes to a local server that gives this fixed reply. The app shows a
		// reply in this other form but stores no transfer record for it.
		replying(reply);
		assertEquals(reply, transfer(main, "200", PIN));
		assertEquals(0, MainActivityIpPort.gcmMessageDataSource.getTransfers().size());
	}

	@Test
	public void transferReportListsAndDeletes() throws Exception {
		MainActivityIpPort main = login();
		createUser(main, "Asha");
		transfer(main, "200", PIN);
		distributor(main, "Transfer Report");
		Dialog report = dialog();
		ListView list = (ListView) report.findViewById(R.id.ListView01);
		assertEquals(1, list.getAdapter().getCount());
		// A report row joins the mobile number and the stored amount.
		assertEquals(CHILD + " - Rs.200", text(list.getAdapter().getView(0, null, list), R.id.txtrowrequest));
		// Delete first asks for confirmation; BTN_OK1 below confirms it.
		report.findViewById(R.id.btndelete).performClick();
		click(R.id.BTN_OK1);
		// After the confirmation, both the list and the stored transfers are empty.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, MainActivityIpPort.gcmMessageDataSource.getTransfers().size());
	}

	/**
	 * Fills the Change User form and saves it, returning the form so that a test can correct it
	 * and save again.
	 */
	private static Dialog changeUser(MainActivityIpPort main, String user, String password, String authno) {
		tap(main, "Change User");
		Dialog form = dialog();
		type(form, R.id.setuserid, user);
		type(form, R.id.setpassword, password);
		type(form, R.id.setauthno, authno);
		form.findViewById(R.id.setsave).performClick();
		return form;
	}

	@Test
	public void changeUserChecksAndSaves() throws Exception {
		MainActivityIpPort main = login();
		Dialog form = changeUser(main, "other", "pass2", "12345");
		// A five-digit authorised number is refused, and the form stays open for a retry.
		assertEquals("Invalid Authorised Number.", dialogText());
		type(form, R.id.setauthno, "9000000002");
		form.findViewById(R.id.setsave).performClick();
		assertEquals("Details save successfully.", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// The accepted details are written to the default shared preferences under the Apputils
		// keys.
		assertEquals("other", prefs.getString(Apputils.USERID_PREFERENCE, ""));
		assertEquals("9000000002", prefs.getString(Apputils.AUTHNO_PREFERENCE, ""));
	}

	@Test
	public void purchaseReportOfChildBreaksAfterEveryThirdWord() throws Exception {
		MainActivityIpPort main = login();
		// The child's generated password is read from the create reply, so the test can later sign
		// in as the child.
		Matcher created = Pattern.compile("password=(\\d+)").matcher(createUser(main, "Asha"));
		assertTrue(created.find());
		transfer(main, "300", PIN);
		transfer(main, "200", PIN);
		// With the child's credentials saved, the Purchase Report lists what the child received.
		changeUser(main, CHILD, created.group(1), CHILD);
		tap(main, "Purchase Report");
		// Each transfer gives one line of three words (date, amount and sender) in the order the
		// transfers were made.
		String[] lines = confirm().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].matches("\\d\\d/\\d\\d/\\d\\d 300 " + USER));
		assertTrue(lines[1], lines[1].matches("\\d\\d/\\d\\d/\\d\\d 200 " + USER));
	}

	/**
	 * settle waits for the connection check to finish before the test reads its result.
	 */
	private static void changeIpPort(MainActivityIpPort main, String ip, int port) throws InterruptedException {
		tap(main, "Change IP/Port");
		type(dialog(), R.id.setserverno, ip);
		type(dialog(), R.id.setuserid, String.valueOf(port));
		click(R.id.setsave);
		settle();
	}

	@Test
	public void changeIpPortChecksConnection() throws Exception {
		MainActivityIpPort main = login();
		// "1.2" fails the IP check before any connection is tried.
		changeIpPort(main, "1.2", server.port());
		assertEquals("Invalid IP.", dialogText());
		// closedPort gives a port with no listener, so the connection check fails.
		changeIpPort(main, "127.0.0.1", closedPort());
		assertEquals("Error to connect your IP/PORT.", dialogText());
		changeIpPort(main, "127.0.0.1", server.port());
		assertEquals("IP/Port save successfully.", ShadowToast.getTextOfLatestToast());
		// Any server that answers passes the check, even the fake with its fixed reply.
		replying("MARSExin OK");
		changeIpPort(main, "127.0.0.1", fake.getAddress().getPort());
		// A count of 2 means that both the earlier save and this one showed their toast.
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
