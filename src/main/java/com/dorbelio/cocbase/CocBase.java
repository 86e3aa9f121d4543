/*
 * Plain data record for one grid entry: either a base with its image URLs and vote count, or, when
 * IsAds is set, a campaign whose Image field holds a store package name.
 */
package com.dorbelio.cocbase;

import com.lib.common.BaseObject;

public class CocBase extends BaseObject {
	public int Id;
	public int Type;
	public String Title;
	public String User;
	public String Icon;
	public String Image;
	public int Vote;
	public int Review;
	public boolean IsAds;
	
	public CocBase(){
		Title = "";
		User = "";
		Icon = "";
		Image = "";
		IsAds = false;
	}
	
	public CocBase(int _id, int _type, String user, String title, String icon, String image,
			int view, int vote, boolean isAds){
		Id = _id;
		Type = _type;
		Title = title;
		User = user;
		Icon = icon;
		Image = image;
		Vote = vote;
		IsAds = isAds;
	}
}
