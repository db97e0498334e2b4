package dhq.common.data;

public class AcctBalance {
	public long         CustomerID = 0;
	public double       CashBalance = 0.0;
	/**
	 * License counts are held as strings, unlike the numeric space and download figures.
	 */
	public String       UsedCameraLicenses;
	public String       MaximumCameraLicenses;
	public long         Usedspace = 0;
	public long         Maxspace = 0;
	public long         MaxdownloadBytes = 0;
	public long         UsedMaxdownloadBytes = 0;
	public String       Resolution;
	public int          Frequency = 0;
	/** Image upload interval in ms (Frequency is the video frame rate). */
	public int          FrequencyII = 0;
	/** Days that uploaded recordings are kept. */
	public int          Retention = 0;
	/** Seconds between video clip uploads. */
	public int          videoUploadFrequency = 60;
	/** Plan state: "0" paid, "1" free trial, "2" limited (ended) trial. */
	public String       userTypeWithTrial = "";
	/** End of the plan or trial, as the server sends it (UTC). */
	public String       ExpirationDate = "";
	/** Set when the server reports a problem with the account (e.g. unpaid), which stops uploads. */
	public boolean      accountIssues = false;

	public boolean isAccountIssues() {
		return accountIssues;
	}
}
