package valneria.model;

/**
 * One serial of the member's subscriptions as the cloud sends it: type "1" is Pro, "2" the
 * magazine; expiryTime is epoch seconds.
 */
public class SubscribeData {
	public String type;
	public String expiryTime;
}
