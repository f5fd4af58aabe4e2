/*
 * Small working replacement for XXPermissions (its API before version 10; no registry serves it):
 * what a permission request reports back.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {
    /** The permissions granted; isAll when every requested one was. */
    void hasPermission(List<String> granted, boolean isAll);

    /** The permissions refused; quick when the user also said not to ask again. */
    void noPermission(List<String> denied, boolean quick);
}
