package com.fenmera.appmarket.domain;

/**
 * Reply of user/toUploadPic: the URL of the new avatar.
 */
public class UserHead {

	private String headpic;

	public String getHeadpic() {
		return headpic;
	}

}
