/*
 * Holds one account's profile fields and its AcctBalance. IsLogon reads CustomerID, and
 * GetUserType turns the UserType code into a display label.
 */
package dhq.common.data;

public class Customers {

	public long             CustomerID;
	public String           Username;
	public String           Password;
	public long             Site;
	public String           FirstName;
	public String           LastName;
	public String           HomePhoneNumber;
	public String           CellPhoneNumber;
	public String           EmailAddress;
	public String           AddressLine1;
	public String           AddressLine2;
	public String           City;
	public String           Stated;
	public String           CountryID;
	public String           Zip;
	public String           ReferalID;
	public String           UserType;
	public long             ParentID;
	public AcctBalance          acctBalance;
	/** Address of the account's profile picture. */
	public String           headIcon;
	/**
	 * CustomerID defaults to 0, so any non-positive ID means not logged on.
	 */
	public boolean IsLogon(){
		return CustomerID > 0;
	}

	public String GetUserType(){
		String usertype = "Free User";
		if (( UserType != null )&&(!UserType.equalsIgnoreCase("")) ){
			if ((UserType.equalsIgnoreCase("P"))||(UserType.equalsIgnoreCase("I"))||(UserType.equalsIgnoreCase("L")))
				usertype = "Paid User";
			else if (UserType.equals("V"))
				usertype = "Vendor User";
			}
		else
		{
			usertype = "";
		}
		return usertype;	
		
	}
}
