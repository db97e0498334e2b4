package dhq.common.data;

/**
 * Account settings the server sends beside the balance.
 */
public class CameraftpSettings {

	/** Days that a renewal of the free plan adds. */
	private static String returnRenewextenddays = "";

	public static String getReturnRenewextenddays() {
		return returnRenewextenddays;
	}

	public static void setReturnRenewextenddays(String days) {
		returnRenewextenddays = days == null ? "" : days;
	}
}
