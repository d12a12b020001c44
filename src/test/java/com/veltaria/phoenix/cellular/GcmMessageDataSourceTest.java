/*
 * Exercises GcmMessageDataSource directly on a Robolectric database. Three records are saved and
 * one is updated by its sourceref. The test then deletes every transfer record and checks that
 * both recharge records remain.
 */
package com.veltaria.phoenix.cellular;

import static org.junit.Assert.assertEquals;

import com.google.android.gcm.demo.sqlite.GcmMessageDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmMessageDataSourceTest {

	@Test
	public void updatesBySourcerefAndDeletesPerMode() {
		GcmMessageDataSource store = new GcmMessageDataSource(RuntimeEnvironment.getApplication());
		store.open();
		// Two pending recharges and one finished transfer are saved, with the sourcerefs 11, 12
		// and 13.
		store.saveMessage("01/01/26 10:00:00", "11", "", "AIRTEL - R - 9000000011", "100", "Recharge", "PENDING");
		store.saveMessage("01/01/26 10:01:00", "12", "", "DishTv - D - 5550001", "200", "Recharge", "PENDING");
		store.saveMessage("01/01/26 10:02:00", "13", "Transferred 5 to 9000000001 your balance is 9", "9000000001", "Rs.5", "Transfer", "SUCCESS");

		List<IpPortMessage> pending = store.getPending();
		assertEquals(2, pending.size());
		// Pending rows come oldest first, so 11 leads.
		assertEquals("11", pending.get(0).getSourceref());

		// Setting status SUCCESS takes 11 off the pending list and replaces its empty response.
		store.updateMessage("11", "status=SUCCESS transid=T1 yourref=11", "SUCCESS");
		pending = store.getPending();
		assertEquals(1, pending.size());
		assertEquals("12", pending.get(0).getSourceref());
		List<IpPortMessage> recharges = store.getRecharges();
		// Recharges come newest first: 12 is at index 0 and the updated 11 is at index 1.
		assertEquals("12", recharges.get(0).getSourceref());
		assertEquals("", recharges.get(0).getResponse());
		assertEquals("status=SUCCESS transid=T1 yourref=11", recharges.get(1).getResponse());
		assertEquals("Recharge", recharges.get(1).getMode());

		// Deleting only the transfer rows by id leaves the two recharge rows untouched.
		for (IpPortMessage transfer : store.getTransfersToDelete()) {
			store.deleteMessage(transfer.getId());
		}
		assertEquals(0, store.getTransfers().size());
		assertEquals(2, store.getRechargesToDelete().size());
	}
}
