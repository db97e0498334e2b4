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
}
