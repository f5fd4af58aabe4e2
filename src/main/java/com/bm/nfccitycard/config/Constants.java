package com.bm.nfccitycard.config;

/**
 * Values handed between screens.
 */
public class Constants {
	/** The code of the last WeChat sign-in, read (and reset) by the login screen. */
	public static String weixinCode = "";
}
