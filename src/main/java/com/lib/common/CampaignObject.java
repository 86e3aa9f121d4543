package com.lib.common;

/**
 * A campaign from the config server: Icon is a path under Utils.SERVER_CONFIG, Package the store
 * package that a tap opens.
 */
public class CampaignObject {
	public String Name;
	public String Icon;
	public String Package;
}
