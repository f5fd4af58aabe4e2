package com.bm.nfccitycard.config;

/**
 * The app's settings: where the backend is, and what it last said about versions.
 */
public class AppConfig {
	/** The backend that every txncode request is posted to (StartApp and tests point it at the stand-in). */
	public static String serverUrl = "http://server.example:60004/";
	/** The WeChat sign-in endpoint that trades a login code for the user's openid. */
	public static String weixinTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token";
	/** The app version that the backend answered to Appversion last. */
	public static String serverVersion;
}
