/*
 * Stand-in for the uni-app (DCloud) host's Application class. The real one boots the uni-app
 * runtime; here it is a plain Application so that HRBCSTApplication can be the app's Application.
 */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
