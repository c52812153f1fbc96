package com.ixtavan.sp2.server;

public class Configs extends BaseConfigs {
	
	/**
	 * The host BaseRequest falls back to when Constants.SERVER_URL is null.
	 */
	public static final String BASEURL = "https://video-beta.example/";
	
	
}
