/*
 * Creates and versions the single table messages5 that GcmMessageDataSource reads and writes. It
 * exports the table and column names as constants so that both classes agree on them.
 * SQLiteOpenHelper calls onCreate the first time the database file is opened, and onUpgrade when
 * DATABASE_VERSION is higher than the stored version.
 */
package com.google.android.gcm.demo.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The phone's database of recharge and transfer records. */
public class GcmMessageSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_MESSAGES5 = "messages5";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DATETIME = "datetime";
	public static final String COLUMN_SOURCEREF = "sourceref";
	public static final String COLUMN_RESPONSE = "response";
	public static final String COLUMN_MOBILE = "mobile";
	public static final String COLUMN_AMOUNT = "amount";
	public static final String COLUMN_MODE = "mode";
	public static final String COLUMN_STATUS = "status";

	private static final String DATABASE_NAME = "gcmmessages.db";
	/**
	 * Raising this makes onUpgrade run on existing installs, which drops the table and every
	 * stored record.
	 */
	private static final int DATABASE_VERSION = 1;

	public GcmMessageSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Every column except the id is text, so dates and amounts are stored as strings. For
		// example, a transfer amount is stored as "Rs.200".
		database.execSQL("create table " + TABLE_MESSAGES5 + "(" + COLUMN_ID
				+ " integer primary key autoincrement, " + COLUMN_DATETIME
				+ " text, " + COLUMN_SOURCEREF + " text, " + COLUMN_RESPONSE
				+ " text, " + COLUMN_MOBILE + " text, " + COLUMN_AMOUNT
				+ " text, " + COLUMN_MODE + " text, " + COLUMN_STATUS + " text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Existing rows are discarded rather than migrated, and onCreate then rebuilds an empty
		// table.
		db.execSQL("drop table if exists " + TABLE_MESSAGES5);
		onCreate(db);
	}
}
