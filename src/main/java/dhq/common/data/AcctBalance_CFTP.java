package dhq.common.data;

/**
 * The camera account's balance: the plan flags per recording type, as the server sends them
 * ("true"/"false").
 */
public class AcctBalance_CFTP extends AcctBalance {
	public String       isFreePlan_image = "";
	public String       isFreePlan_video = "";
	public String       isMotionDetected_image = "";
	public String       isMotionDetected_video = "";
}
