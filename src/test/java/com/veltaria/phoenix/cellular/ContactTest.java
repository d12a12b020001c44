/*
 * Checks the contact picker of the Mobile recharge form against a stub contacts provider. The test
 * checks that the list is sorted by name and filters as the user types. It then checks that
 * picking a contact closes the picker and fills the number field with the number's last ten
 * digits.
 */
package com.veltaria.phoenix.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.ContactsProviderStub;

public class ContactTest extends AppTestBase {

	private static void addContact(MainActivityIpPort main, String name, String number) {
		ContentValues values = new ContentValues();
		values.put(Phone.DISPLAY_NAME, name);
		values.put(Phone.NUMBER, number);
		main.getContentResolver().insert(Phone.CONTENT_URI, values);
	}

	@Test
	public void pickerListsSortedFiltersAndFillsLastTenDigits() throws Exception {
		MainActivityIpPort main = login();
		// Registered under the contacts authority, so inserts through the activity's resolver
		// reach the stub.
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		addContact(main, "Zara", "+91 90000 12345");
		addContact(main, "Amit", "9876501234");
		addContact(main, "Bina", "9123456780");

		tap(main, "Mobile");
		((GridView) dialog().findViewById(R.id.gridoperator)).performItemClick(null, 0, 0);
		Dialog form = dialog();
		// Taken before the picker opens, because dialog() then returns the picker instead of the
		// form.
		EditText number = field(R.id.tableRow2);
		((TableRow) form.findViewById(R.id.tableRow2)).getChildAt(1).performClick();

		Dialog picker = dialog();
		ListView list = (ListView) picker.findViewById(R.id.ListView01);
		ListAdapter contacts = list.getAdapter();
		// Sorted by name, with Amit first and Zara last. Each item holds the name and the number
		// on two lines.
		assertEquals(3, contacts.getCount());
		assertEquals("Amit\n9876501234", contacts.getItem(0));
		assertEquals("Zara\n+91 90000 12345", contacts.getItem(2));

		((EditText) picker.findViewById(R.id.EditText01)).setText("Z");
		// Filtering is asynchronous, so settle waits and runs what it posts before the count is
		// read.
		settle();
		assertEquals(1, contacts.getCount());
		list.performItemClick(contacts.getView(0, null, list), 0, 0);
		assertFalse(picker.isShowing());
		// "+91 90000 12345" has the digits 919000012345, and its last ten digits are 9000012345.
		assertEquals("9000012345", number.getText().toString());
	}
}
