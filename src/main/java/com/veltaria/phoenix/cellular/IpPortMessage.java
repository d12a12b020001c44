package com.veltaria.phoenix.cellular;

/** One stored recharge or transfer record. */
public class IpPortMessage {
	private final int id;
	private final String dateTime;
	private final String url;
	private final String reqformate;
	private final String mobile;
	private final String amount;
	private final String mode;

	public IpPortMessage(int id, String dateTime, String url,
			String reqformate, String mobile, String amount, String mode) {
		this.id = id;
		this.dateTime = dateTime;
		this.url = url;
		this.reqformate = reqformate;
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

	/** The request's sourceref. */
	public String getUrl() {
		return url;
	}

	/** The server's reply. */
	public String getReqformate() {
		return reqformate;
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
