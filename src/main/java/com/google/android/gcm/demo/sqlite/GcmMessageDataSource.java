/*
 * Stores and reads recharge and transfer records in one SQLite table, using the column constants
 * statically imported from GcmMessageSQLiteHelper. A caller builds the source, calls open once to
 * get a writable database, saves a row as each request goes out, and later rewrites its reply and
 * status by sourceref. Every read goes through query, which maps rows into IpPortMessage objects
 * in ALL_COLUMNS order. Status is stored and used to filter rows, but it is not carried into the
 * returned objects.
 */
package com.google.android.gcm.demo.sqlite;

import static com.google.android.gcm.demo.sqlite.GcmMessageSQLiteHelper.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltaria.phoenix.cellular.IpPortMessage;

import java.util.ArrayList;
import java.util.List;

/** Keeps the recharge ("Recharge") and transfer ("Transfer") records on the phone. */
public class GcmMessageDataSource {

	/**
	 * This order fixes the cursor indexes used in query: 0 is the id and 6 is the mode. Status is
	 * left out, so it can select rows but never reaches an IpPortMessage.
	 */
	private static final String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_DATETIME,
			COLUMN_SOURCEREF, COLUMN_RESPONSE, COLUMN_MOBILE, COLUMN_AMOUNT,
			COLUMN_MODE };

	private final GcmMessageSQLiteHelper dbHelper;
	/**
	 * Null until open is called, and every other method dereferences it, so open must come first.
	 */
	private SQLiteDatabase database;

	public GcmMessageDataSource(Context context) {
		dbHelper = new GcmMessageSQLiteHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void saveMessage(String dateTime, String sourceref, String response,
			String mobile, String amount, String mode, String status) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_DATETIME, dateTime);
		values.put(COLUMN_SOURCEREF, sourceref);
		values.put(COLUMN_RESPONSE, response);
		values.put(COLUMN_MOBILE, mobile);
		values.put(COLUMN_AMOUNT, amount);
		values.put(COLUMN_MODE, mode);
		values.put(COLUMN_STATUS, status);
		// The id comes from the autoincrement column, so a caller that needs it must read the
		// record back.
		database.insert(TABLE_MESSAGES5, null, values);
	}

	/** The record of that sourceref takes the server's new reply and status. */
	public void updateMessage(String sourceref, String response, String status) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_RESPONSE, response);
		values.put(COLUMN_STATUS, status);
		// Matches every row with that sourceref, so if two saves share one, both take the new
		// reply and status.
		database.update(TABLE_MESSAGES5, values, COLUMN_SOURCEREF + " = ?",
				new String[] { sourceref });
	}

	/** The recharge records, newest first. */
	public List<IpPortMessage> getRecharges() {
		// Ids autoincrement, so descending id puts the last inserted row first.
		return query(COLUMN_MODE + " = ?", "Recharge", COLUMN_ID + " desc");
	}

	/** The transfer records, newest first. */
	public List<IpPortMessage> getTransfers() {
		return query(COLUMN_MODE + " = ?", "Transfer", COLUMN_ID + " desc");
	}

	/** The records still pending, oldest first. */
	public List<IpPortMessage> getPending() {
		// Ascending id puts the earliest pending row at index 0.
		return query(COLUMN_STATUS + " = ?", "PENDING", COLUMN_ID);
	}

	/** The records that the Recharge Report's Delete removes. */
	public List<IpPortMessage> getRechargesToDelete() {
		// Returns the same rows as getRecharges; the caller deletes each one by id.
		return getRecharges();
	}

	/** The records that the Transfer Report's Delete removes. */
	public List<IpPortMessage> getTransfersToDelete() {
		return getTransfers();
	}

	public void deleteMessage(int id) {
		// If no row has that id, nothing is deleted and nothing is thrown.
		database.delete(TABLE_MESSAGES5, COLUMN_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Runs one equality selection with a single argument, reads every row, then closes the cursor.
	 * No match gives an empty list, never null.
	 */
	private List<IpPortMessage> query(String selection, String value,
			String orderBy) {
		List<IpPortMessage> messages = new ArrayList<IpPortMessage>();
		Cursor cursor = database.query(TABLE_MESSAGES5, ALL_COLUMNS, selection,
				new String[] { value }, null, null, orderBy);
		while (cursor.moveToNext()) {
			// These indexes follow ALL_COLUMNS: the id is an int and the other six are strings.
			messages.add(new IpPortMessage(cursor.getInt(0), cursor
					.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5), cursor
							.getString(6)));
		}
		cursor.close();
		return messages;
	}
}
