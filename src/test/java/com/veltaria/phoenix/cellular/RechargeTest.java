/*
 * Runs recharges through the Mobile, DTH and Postpaid forms against the recharge server stub. Each
 * test checks both the reply shown and the record stored through
 * MainActivityIpPort.gcmMessageDataSource. The stub keeps an accepted recharge pending for
 * PENDING_MILLIS. After that, a status request from the Recharge Report or from the app's poller
 * turns the recharge SUCCESS and updates the stored record. Refusals, an empty amount and a
 * stopped server are stored too, with the shown text as the response.
 */
package com.veltaria.phoenix.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

public class RechargeTest extends AppTestBase {

	/**
	 * Asserts that exactly one recharge record exists and returns it.
	 */
	private static IpPortMessage onlyRecharge() {
		List<IpPortMessage> records = MainActivityIpPort.gcmMessageDataSource.getRecharges();
		assertEquals(1, records.size());
		return records.get(0);
	}

	private void assertPendingRecharge(MainActivityIpPort main, String reply, String mobile, String amount) {
		// An accepted recharge is answered PENDING with transid NIL, and the reply echoes the
		// sourceref the app saved.
		assertTrue(reply, reply.startsWith("status=PENDING transid=NIL yourref=" + sourceref(main)));
		IpPortMessage record = onlyRecharge();
		assertEquals(mobile, record.getMobile());
		assertEquals(amount, record.getAmount());
		assertEquals(sourceref(main), record.getSourceref());
		assertEquals(1, MainActivityIpPort.gcmMessageDataSource.getPending().size());
	}

	@Test
	public void mobileRechargeIsAcceptedAndStoredPending() throws Exception {
		MainActivityIpPort main = login();
		String reply = recharge(main, "Mobile", 1, "9000000011", "100");
		// The stored mobile joins the operator at index 1, the kind R and the number.
		assertPendingRecharge(main, reply, "AIRTEL - R - 9000000011", "100");
	}

	@Test
	public void dthRechargeIsStoredAsKindD() throws Exception {
		MainActivityIpPort main = login();
		String reply = recharge(main, "DTH", 3, "1234567", "250");
		// The DTH form stores kind D.
		assertPendingRecharge(main, reply, "TataSky - D - 1234567", "250");
	}

	@Test
	public void postpaidBillIsStoredAsKindP() throws Exception {
		MainActivityIpPort main = login();
		String reply = recharge(main, "Postpaid", 2, "9000000012", "300");
		// The Postpaid form stores kind P.
		assertPendingRecharge(main, reply, "BSNL - P - 9000000012", "300");
	}

	@Test
	public void refusedOrUnreachableRechargeIsStoredAsFail() throws Exception {
		MainActivityIpPort main = login();
		String reply = recharge(main, "Mobile", 0, "9000000011", "5000");
		// The balance of 1000 cannot cover 5000. The refusal is stored as the response, and the
		// record is not pending.
		assertEquals("Insufficient balance 1000 for 5000", reply);
		assertEquals(reply, onlyRecharge().getResponse());
		assertEquals(0, MainActivityIpPort.gcmMessageDataSource.getPending().size());

		// an empty amount is refused and kept, and the app stays open
		MainActivityIpPort.gcmMessageDataSource.deleteMessage(onlyRecharge().getId());
		// The server refuses the empty amount, and the record keeps the empty amount with the
		// refusal as its response.
		assertEquals("Invalid amount.", recharge(main, "Mobile", 0, "9000000011", ""));
		assertEquals("", onlyRecharge().getAmount());
		assertEquals("Invalid amount.", onlyRecharge().getResponse());

		// With the server stopped, the request fails, and the app both shows and stores "Server
		// Connection Error."
		server.stop();
		MainActivityIpPort.gcmMessageDataSource.deleteMessage(onlyRecharge().getId());
		assertEquals("Server Connection Error.", recharge(main, "Mobile", 0, "9000000011", "10"));
		assertEquals("Server Connection Error.", onlyRecharge().getResponse());
	}

	private static ListView openReport(MainActivityIpPort main) {
		tap(main, "Recharge Report");
		return (ListView) dialog().findViewById(R.id.ListView01);
	}

	private static String row(ListView list, int position, int id) {
		return text(list.getAdapter().getView(position, null, list), id);
	}

	@Test
	public void rechargeReportRefreshesStatusAndDeletes() throws Exception {
		MainActivityIpPort main = login();
		recharge(main, "Mobile", 0, "9000000011", "100");
		// The moment of acceptance, kept so the test can wait until the stub's pending window has
		// passed.
		long accepted = System.currentTimeMillis();

		// asked while still pending, the record stays as it is
		openReport(main).performItemClick(null, 0, 0);
		settle();
		// The status answer came before PENDING_MILLIS had passed, so the record is still pending.
		assertEquals(1, MainActivityIpPort.gcmMessageDataSource.getPending().size());
		dialog().dismiss();
		// The second recharge of 5000 fails against the 900 that remains after 1000 less 100.
		recharge(main, "Mobile", 2, "9000000013", "5000");

		// opened again, the main screen still has the records
		MainActivityIpPort.gcmMessageDataSource = null;
		// With the static source cleared, the rebuilt activity cannot reuse the old one, so the
		// rows it lists must come from the database.
		main = Robolectric.buildActivity(MainActivityIpPort.class).setup().get();
		ListView list = openReport(main);
		assertEquals(2, list.getAdapter().getCount());
		// Rows come newest first, so index 0 is the refused recharge.
		assertEquals("Request : Recharge", row(list, 0, R.id.txtrowdate));
		assertEquals("IDEA - R - 9000000013 - 5000", row(list, 0, R.id.txtrowrequest));
		assertEquals("Insufficient balance 900 for 5000", row(list, 0, R.id.txtrowresponse));
		assertEquals("VODAFONE - R - 9000000011 - 100", row(list, 1, R.id.txtrowrequest));

		// Sleeps only what remains of PENDING_MILLIS since acceptance, and never a negative time.
		Thread.sleep(Math.max(0, accepted + PENDING_MILLIS - System.currentTimeMillis()));
		// Tapping row 1, the pending recharge, asks for its status, and the stub now reports
		// SUCCESS.
		list.performItemClick(null, 1, 1);
		settle();
		assertEquals(0, MainActivityIpPort.gcmMessageDataSource.getPending().size());
		View row = list.getAdapter().getView(1, null, list);
		CharSequence response = ((TextView) row.findViewById(R.id.txtrowresponse)).getText();
		assertTrue(response.toString(), response.toString().contains("status=SUCCESS"));
		Spanned status = (Spanned) response;
		int start = response.toString().indexOf("status=SUCCESS");
		ForegroundColorSpan[] colours = status.getSpans(start, start + 1, ForegroundColorSpan.class);
		// The status text is coloured with 0xff00b200.
		assertEquals(0xff00b200, colours[0].getForegroundColor());

		((View) list.getParent()).findViewById(R.id.btndelete).performClick();
		// Delete first asks for confirmation.
		assertEquals("Are you sure want to Delete Records?.", dialogText());
		click(R.id.BTN_OK1);
		// After OK, both the list and the stored recharges are empty.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, MainActivityIpPort.gcmMessageDataSource.getRecharges().size());
	}

	@Test
	public void statusRequestsWaitForTheServerOffTheMainThread() throws Exception {
		MainActivityIpPort main = login();
		// The fake answers "asked on the main thread" when CustomHttpClient is on the main
		// thread's stack. Getting this exact reply back for both the recharge and the status
		// request shows that neither ran on the main thread.
		String reply = "status=SUCCESS transid=T9 yourref=1 ACCEPTED";
		replying(reply);
		assertEquals(reply, recharge(main, "Mobile", 0, "9000000011", "100"));
		openReport(main).performItemClick(null, 0, 0);
		settle();
		assertEquals(reply, onlyRecharge().getResponse());
	}

	@Test
	public void pollerUpdatesFirstPendingRecordByItself() throws Exception {
		MainActivityIpPort main = login();
		recharge(main, "Mobile", 0, "9000000011", "100");
		Thread.sleep(PENDING_MILLIS);
		// The real sleep lets the stub's pending window pass. idleFor then moves the looper clock
		// forward 5 s, so the app's delayed status poll runs without a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		settle();
		assertEquals(0, MainActivityIpPort.gcmMessageDataSource.getPending().size());
		// The poller stored the stub's SUCCESS reply in the only recharge record.
		assertTrue(onlyRecharge().getResponse().startsWith("status=SUCCESS transid=T"));
	}
}
