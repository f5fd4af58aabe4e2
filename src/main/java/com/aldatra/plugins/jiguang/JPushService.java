/*
 * Declares an empty subclass of JPush's JCommonService that adds no behavior.
 */
package com.aldatra.plugins.jiguang;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
