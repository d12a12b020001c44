/*
 * Checks the main menu's query tiles against the recharge server stub, after recharges made
 * through the app. The tiles are Balance, Last3 Transaction, Recharge Status and Check Pending.
 * Each query asks for confirmation before it is sent, and the test asserts on the reply that the
 * app shows.
 */
package com.veltaria.phoenix.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueryTest extends AppTestBase {

	/**
	 * The separator that the Last3 Transaction reply puts between entries.
	 */
	private static final String LINE = "\n-----------------------\n";

	/**
	 * Taps the tile, checks the confirmation text, confirms, and returns the reply shown.
	 */
	private static String ask(MainActivityIpPort main, String tile) throws InterruptedException {
		tap(main, tile);
		assertEquals("Are you sure want to proceed for " + tile + " ?", dialogText());
		return confirm();
	}

	@Test
	public void balanceShowsWhatRechargesLeft() throws Exception {
		MainActivityIpPort main = login();
		recharge(main, "Mobile", 0, "9000000011", "100");
		recharge(main, "Mobile", 1, "9000000012", "250");
		// 1000 less 100 and 250 is 650, so pending recharges are already taken from the balance.
		assertEquals("Your balance is 650", ask(main, "Balance"));
	}

	@Test
	public void lastTransactionsAreSplitIntoLines() throws Exception {
		MainActivityIpPort main = login();
		recharge(main, "Mobile", 0, "9000000011", "100");
		recharge(main, "DTH", 2, "5550001", "250");
		// Entries come newest first: the 250 DTH recharge is listed before the 100 mobile one.
		String[] lines = ask(main, "Last3 Transaction").split(LINE);
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].contains(" DD 5550001 Rs.250 PENDING"));
		assertTrue(lines[1], lines[1].contains(" RV 9000000011 Rs.100 PENDING"));
	}

	@Test
	public void rechargeStatusByNumber() throws Exception {
		MainActivityIpPort main = login();
		recharge(main, "Postpaid", 4, "9000000011", "120");
		tap(main, "Recharge Status");
		field(R.id.tableRow1).setText("9000000011");
		String reply = submit();
		// Looked up by number, the postpaid recharge is still pending.
		assertTrue(reply, reply.contains(" PI 9000000011 Rs.120 PENDING"));
	}

	@Test
	public void checkPendingListsPendingRequests() throws Exception {
		MainActivityIpPort main = login();
		// Before any recharge, nothing is pending.
		assertEquals("No pending requests.", ask(main, "Check Pending"));
		recharge(main, "Mobile", 0, "9000000011", "100");
		String ref = sourceref(main); // read before the next request clears it
		String reply = ask(main, "Check Pending");
		// The pending entry ends with the sourceref the app saved for that recharge.
		assertTrue(reply, reply.endsWith(" RV 9000000011 Rs.100 PENDING ref=" + ref));
	}
}
