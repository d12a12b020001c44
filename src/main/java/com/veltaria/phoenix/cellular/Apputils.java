/*
 * Holds the preference keys and URL templates that the activities share, plus a comma-join helper.
 * Callers fill the angle-bracket placeholders in the templates; LoginIpPortActivity replaces <ip>
 * and <port> in CONFIG_URL_PARAMETERS.
 */
package com.veltaria.phoenix.cellular;

public class Apputils {

	// preferences
	public static final String IP_PREFERENCE = "ip";
	public static final String PORT_PREFERENCE = "port";
	public static final String USERID_PREFERENCE = "userid";
	public static final String PASSWORD_PREFERENCE = "password";
	public static final String AUTHNO_PREFERENCE = "authno";
	public static final String RANDOM_PREFERENCE = "intransom";
	public static final String REMEMBERME_PREFERENCE = "rememberme";

	public static String GTALK_ID = "contact@mail.example";

	public static int pagepos = 0;

	public static final String CONFIG_URL_PARAMETERS = "http://<ip>:<port>/MarsExinConnectionStatus";
	public static final String RECHARGE_URL_PARAMETERS = "http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=<cmd>&sourceref=<rdm>&reqdate=<dt>&reqtime=<tm>";
	public static final String PENDING_URL_PARAMETERS = "http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=SENDPENDING";
	public static final String STATUS_URL_PARAMETERS = "http://<ip>:<port>/MarsExinRequest?userid=<uid>&password=<pwd>&authno=<ano>&reqcommand=GIVESTATUS&sourceref=<rdm>";

	/**
	 * Joins non-null, non-empty entries with commas, e.g. {"a", "", "b"} gives "a,b". Only index 0
	 * skips the leading comma, so {"", "b"} gives ",b". A null array throws NullPointerException.
	 */
	public static String arrayToString(String[] arr) {
		StringBuilder sb = new StringBuilder();

		for (int index = 0; index < arr.length; ++index) {

			if (index == 0) {
				if (arr[index] != null && !arr[index].equals(""))
					sb.append(arr[index]);
			} else {
				if (arr[index] != null && !arr[index].equals(""))
					sb.append("," + arr[index]);
			}
		}
		return sb.toString();
	}

}
