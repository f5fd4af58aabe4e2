/*
 * Turns a ResultMessage from the ID card recognizer into output for callers. On success it builds
 * either a single display string of field:value pairs or a map with fixed English keys; on failure
 * it builds a localized error message chosen from the first nonzero status code. All three methods
 * are static and stateless, reading only the arrays and status fields of the ResultMessage they
 * are given. The success and map methods walk GetFieldName and GetRecogResult in parallel by
 * index, so the result array must be at least as long as the name array.
 */
package com.kernal.passportreader.sdk.utils;

import android.content.Context;

import com.kernal.passportreader.sdk.R;

import java.util.HashMap;
import java.util.Map;

import kernal.idcard.android.ResultMessage;

/**
 * Parses ID card recognition results
 */

public class ManageIDCardRecogResult {

    /**
     * Builds the text by appending each non-null field as name:value followed by a comma, and
     * skips any field whose value is null; for example, names {A,B} with values {x,null} give
     * "A:x,".
     */
    public static String managerSucessRecogResult(ResultMessage resultMessage) {

        String strResult = "";

        String[] strFieldName = resultMessage.GetFieldName;

        String[] strRecogResult = resultMessage.GetRecogResult;

        //ID field results
        for (int j = 0; j < strFieldName.length; j++) {
            if (strRecogResult[j] != null) {
                if (!strResult.equals(""))
                    strResult += strFieldName[j] + ":" + strRecogResult[j] + ",";
                else
                    strResult = strFieldName[j] + ":" + strRecogResult[j] + ",";
            }
        }
        //Whether the card is a copy
        if (resultMessage.ReturnRecogIDCard == 2 || resultMessage.ReturnRecogIDCard == 3) {
            // For recognition codes 2 or 3, a labelled IsIDCopy value is appended directly after
            // the trailing comma of the last field.
            strResult += "\u662f\u5426\u662f\u590d\u5370\u4ef6:" + resultMessage.IsIDCopy;
        }

        // feature point positions
        if (resultMessage.ReturnRecogIDCard == 2011) {
            strResult += "\n" + "\u7279\u5f81\u70b9\u4f4d\u7f6e:";
            // Reads six coordinate pairs from xpos and ypos, joined by "---" with no separator
            // after the sixth, so both arrays must hold at least six entries when the code is
            // 2011.
            for (int j = 0; j < 6; j++) {
                if (j == 5) {
                    strResult += resultMessage.xpos[j] + ":" + resultMessage.ypos[j];
                } else {
                    strResult += resultMessage.xpos[j] + ":" + resultMessage.ypos[j] + "---";
                }
            }
        }
        return strResult;
    }


    /**
     * Only labels that match one of the ten fixed strings are stored and any other field is
     * dropped; a repeated label overwrites the earlier value because HashMap.put replaces it.
     */
    public static Map<String, Object> transResultMessage(ResultMessage resultMessage) {
        Map<String, Object> dataMap = new HashMap<>();
        String[] strFieldName = resultMessage.GetFieldName;
        String[] strRecogResult = resultMessage.GetRecogResult;

        //ID field results
        for (int j = 0; j < strFieldName.length; j++) {
            if (strRecogResult[j] != null) {
                if (strFieldName[j].equals("姓名")) {
                    dataMap.put("name", strRecogResult[j]);
                } else if (strFieldName[j].equals("公民身份号码")) {
                    dataMap.put("idno", strRecogResult[j]);
                } else if (strFieldName[j].equals("性别")) {
                    dataMap.put("sex", strRecogResult[j]);
                } else if (strFieldName[j].equals("民族")) {
                    dataMap.put("nation", strRecogResult[j]);
                } else if (strFieldName[j].equals("出生")) {
                    dataMap.put("birth", strRecogResult[j]);
                } else if (strFieldName[j].equals("住址")) {
                    dataMap.put("address", strRecogResult[j]);
                } else if (strFieldName[j].equals("签发机关")) {
                    dataMap.put("organization", strRecogResult[j]);
                } else if (strFieldName[j].equals("有效期限")) {
                    dataMap.put("usedate", strRecogResult[j]);
                } else if (strFieldName[j].equals("签发日期")) {
                    dataMap.put("startdate", strRecogResult[j]);
                } else if (strFieldName[j].equals("有效期至")) {
                    dataMap.put("enddate", strRecogResult[j]);
                }
            }
        }
        // realIdCard is true only when IsIDCopy is exactly 0, and any other value gives false.
        dataMap.put("realIdCard", resultMessage.IsIDCopy == 0 ? true : false);
        return dataMap;
    }


    /**
     * Checks status codes in a fixed order (authority, initialization, image load, recognition)
     * and reports only the first failure, with its numeric code appended. If every check passes
     * and ReturnRecogIDCard is positive, the empty string is returned.
     */
    public static String managerErrorRecogResult(Context context, ResultMessage resultMessage) {
        String strResult = "";
        // -100000 is tested before the general nonzero authority check so that it gets its own
        // message rather than the exception1 text.
        if (resultMessage.ReturnAuthority == -100000) {
            strResult = context.getString(R.string.exception) + resultMessage.ReturnAuthority;
        }
        // authorization error
        else if (resultMessage.ReturnAuthority != 0) {
            strResult = context.getString(R.string.exception1) + resultMessage.ReturnAuthority;
        }
        // initialization error
        else if (resultMessage.ReturnInitIDCard != 0) {
            strResult = context.getString(R.string.exception2) + resultMessage.ReturnInitIDCard;
        }
        //Image load error
        else if (resultMessage.ReturnLoadImageToMemory != 0) {
            if (resultMessage.ReturnLoadImageToMemory == 3) {
                strResult = context.getString(R.string.exception3) + resultMessage.ReturnLoadImageToMemory;
            } else if (resultMessage.ReturnLoadImageToMemory == 1) {
                strResult = context.getString(R.string.exception4) + resultMessage.ReturnLoadImageToMemory;
            } else {
                strResult = context.getString(R.string.exception5) + resultMessage.ReturnLoadImageToMemory;
            }
        }
        //Identification error
        else if (resultMessage.ReturnRecogIDCard <= 0) {
            // A recognition code of -6 gets a message with no code appended; other zero or
            // negative codes carry their number, so 0 gives the exception6 text followed by 0.
            if (resultMessage.ReturnRecogIDCard == -6) {
                strResult = context.getString(R.string.exception9);
            } else {
                strResult = context.getString(R.string.exception6) + resultMessage.ReturnRecogIDCard;
            }
        }

        return strResult;
    }
}
