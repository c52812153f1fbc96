/*
 * Fixed strings that the request classes build URLs and headers from. The account endpoints are
 * full URLs. The mobile-api entries are relative paths that BaseRequest appends to a server base.
 * The fallback base in Configs ends in a slash, so these paths start without one.
 */
package com.ixtavan.sp2.server;

public class BaseConfigs {
	/**
	 * Sent as the user-agent header on every request built on BaseRequest.
	 */
	public static final String APP_USER_AGENT_NAME = "com.ixtavan.sp2";
	public static final String MENU_NAME = "header-menu-mobile";
	
	public static final String API_SIGNUP = "https://accounts-staging.example/api/sms/signup";
	public static final String API_RESENDSIGNUPSMS = "https://accounts-staging.example/api/sms/signup";
	public static final String API_VERIFYSIGNUP = "https://accounts-staging.example/api/sms/login";
	public static final String API_LOGIN = "https://accounts-staging.example/api/sms/login";
	public static final String API_AUTHLOGIN = "https://accounts-staging.example/api/sms/auth";
	public static final String API_LOGOUT = "https://accounts-staging.example/api/sms/logout";
	/**
	 * These two URLs already carry a clientId query, so the login requests append their code with
	 * '&'. BaseRequest keeps them as given because they contain api/fb/ or api/google/.
	 */
	public static final String API_FACEBOOKLOGIN = "https://accounts.example/api/fb/login?clientId=2";
	public static final String API_GOOGLELOGIN = "https://accounts.example/api/google/login?clientId=2";
	public static final String API_WEIBOLOGIN = "https://accounts-staging.example/api/weibo/login";
	public static final String API_WECHATLOGIN = "https://accounts.example/api/wechat/login";
	
	public static final String API_GETNEWAPPVERSION = "mobile-api/get-new-app-version/";
	public static final String API_GETSPLASHSCREENURLS = "mobile-api/get-splash-screen-urls/";
	public static final String API_GETWATERMARKURL = "mobile-api/get-watermark-url/";
	public static final String API_GETDISCOVERYURL = "mobile-api/get-discovery-url/";
	public static final String API_GETMENUITEMS = "mobile-api/get-header-menu-items/";
	
	
	public static final String API_CHANGEPASSWORD = "mobile-api/request-change-password/";
	public static final String API_VERIFYCHANGEPASSWORD = "mobile-api/verify-change-password/";
	
	public static final String API_SENDAPIDATA = "mobile-api/send-api-data/";
}
