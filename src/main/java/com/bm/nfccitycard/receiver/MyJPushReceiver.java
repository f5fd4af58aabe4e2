/*
 * Handles push broadcasts by action. Registration and custom-message intents are only logged. A
 * notification tap parses the EXTRA JSON and opens a screen chosen by its msgtype field. Before
 * any branch runs, printBundle renders every extra for the log, expanding the EXTRA JSON into one
 * entry per key. Exceptions are caught and printed rather than thrown to the broadcast system.
 */
package com.bm.nfccitycard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.bm.nfccitycard.activity.MainActivity;
import com.bm.nfccitycard.MetroErrorActivity;
import com.bm.nfccitycard.QRCodeRecordListActivity;
import com.aldatra.weex.uitil.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // printBundle runs before the action is checked, so an intent with no extras throws
            // here and the outer catch skips all handling.
            LogUtil.i("bundle -> " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                LogUtil.i("[MyReceiver] 接收Registration Id : " + bundle.getString("cn.jpush.android.REGISTRATION_ID"));
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                LogUtil.i("接收到自定义消息");

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                LogUtil.i("点击通知");

                try {
                    // getString throws JSONException when "msgtype" is missing, and for type 1
                    // when "msgid" is missing. The inner catch then opens no screen.
                    JSONObject extra = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    String msgType = extra.getString("msgtype");
                    // A msgtype of "1" opens the error screen with metaData as a JSON string, for
                    // example {"tradeId":"123"} when msgid is "123". A msgtype of "2" opens the
                    // main screen. Any other value opens the record list flagged fromPush.
                    if (!TextUtils.isEmpty(msgType) && msgType.equals("1")) {
                        Intent metroIntent = new Intent(context, MetroErrorActivity.class);
                        Map<String, Object> metaData = new HashMap<>();
                        metaData.put("tradeId", extra.getString("msgid"));

                        metroIntent.putExtra("metaData", JSON.toJSONString(metaData));
                        metroIntent.putExtra("fromPush", true);
                        // NEW_TASK is required to start an activity from a receiver context.
                        // CLEAR_TOP reuses an existing instance by clearing the activities above
                        // it.
                        metroIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(metroIntent);
                    } else if(!TextUtils.isEmpty(msgType) && msgType.equals("2")){
                        Intent mainIntent = new Intent(context, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(mainIntent);
                    }else {
                        Intent recordIntent = new Intent(context, QRCodeRecordListActivity.class);
                        recordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        recordIntent.putExtra("fromPush",true);
                        context.startActivity(recordIntent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NOTIFICATION_ID is read as an int and CONNECTION_CHANGE as a boolean, while other keys use
     * the generic get. An empty or unparsable EXTRA is left out of the log instead of aborting it.
     */
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            }else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            }else if (key.equals("cn.jpush.android.EXTRA")) {
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    continue;
                }
                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +myKey + " - " +json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    continue;
                }
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }
}
