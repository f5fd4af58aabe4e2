/*
 * Runtime permission helper for ScanForBTActivity. needsPermissionWithCheck either calls
 * needsPermission at once or requests the four permissions under request code 1.
 * onRequestPermissionsResult calls needsPermission later, and only if every result is a grant. A
 * denial or any other request code does nothing, so the camera preview stays stopped.
 */
package com.bm.nfccitycard;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ScanForBTActivityPermissionsDispatcher {
    private static final int REQUEST_NEEDSPERMISSION = 1;
    private static final String[] PERMISSION_NEEDSPERMISSION = new String[]{
            Manifest.permission.CAMERA, Manifest.permission.VIBRATE,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION};

    private ScanForBTActivityPermissionsDispatcher() {
    }

    static void needsPermissionWithCheck(ScanForBTActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDSPERMISSION)) {
            target.needsPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDSPERMISSION, REQUEST_NEEDSPERMISSION);
        }
    }

    static void onRequestPermissionsResult(ScanForBTActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_NEEDSPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.needsPermission();
                }
                break;
            default:
                break;
        }
    }
}
