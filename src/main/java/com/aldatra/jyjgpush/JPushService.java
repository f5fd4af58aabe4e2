/*
 * Subclass of the JPush common service with no body, giving the package its own service class.
 */
package com.aldatra.jyjgpush;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
