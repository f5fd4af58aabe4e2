/*
 * Thin singleton over DBManager for the device id record: deviceAdd rejects null or empty ids with
 * false without touching the database, and queryDevice passes the lookup straight through.
 */
package com.beltezo.android.pandabusanalyss.DB;

import android.text.TextUtils;

public class DBOperate {
    private static DBOperate instance = null;

    public static DBOperate getInstance() {
        synchronized (DBOperate.class) {
            if (instance == null) {
                synchronized (DBOperate.class) {
                    if (instance == null) {
                        instance = new DBOperate();
                    }
                }
            }
        }
        return instance;
    }

    /*添加设备id*/
    public boolean deviceAdd(String id) {
        if (!TextUtils.isEmpty(id)) {
            return DBManager.getInstance().addDevice(id);
        } else {
            return false;
        }
    }

    /*查询设备id*/
    public String queryDevice() {
        return DBManager.getInstance().queryDevice();

    }


}
