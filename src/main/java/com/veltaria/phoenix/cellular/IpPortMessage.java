/*
 * Holds one row of the messages table as read by GcmMessageDataSource: the row id plus the date,
 * sourceref, reply, mobile, amount and mode strings. All values are fixed at construction. It has
 * no status field, so whether a record is pending is known only to the database.
 */
package com.veltaria.phoenix.cellular;

/** One stored recharge or transfer record. */
public class IpPortMessage {
	/**
	 * The autoincrement row id that deleteMessage takes.
	 */
	private final int id;
	private final String dateTime;
	private final String sourceref;
	private final String response;
	private final String mobile;
	private final String amount;
	private final String mode;

	public IpPortMessage(int id, String dateTime, String sourceref,
			String response, String mobile, String amount, String mode) {
		this.id = id;
		this.dateTime = dateTime;
		this.sourceref = sourceref;
		this.response = response;
		this.mobile = mobile;
		this.amount = amount;
		this.mode = mode;
	}

	public int getId() {
		return id;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getSourceref() {
		return sourceref;
	}

	public String getResponse() {
		return response;
	}

	public String getMobile() {
		return mobile;
	}

	public String getAmount() {
		return amount;
	}

	public String getMode() {
		return mode;
	}
}
