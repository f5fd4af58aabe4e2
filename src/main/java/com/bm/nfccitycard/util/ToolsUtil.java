/*
 * Static helpers for converting a compact timestamp string to a readable one, fen amounts to a
 * two-decimal yuan string, and a yuan string to whole fen.
 */
package com.bm.nfccitycard.util;

import com.bm.corelibs.util.ToastUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 常用的一些工具类
 */
public class ToolsUtil {

    //  将yyyyMMddHHmmss格式的时间转为yyyy-MM-dd HH:mm:ss
    public static String ConvertStandardTime(String timeEnd){
        //已知日期的指定形式
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        //转换后的形式
        SimpleDateFormat standardFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // If the input cannot be parsed, the stack trace is printed and null is returned, so
        // callers must handle a null result.
        Date date = null;
        String str = null;
        try {
            date = format.parse(timeEnd);
            str = standardFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }


    //  分转元
    public static String convertPennyToYuan(double price) {
        // Divides by 100 and keeps exactly two decimals, so 1234 fen becomes "12.34" and 5 becomes
        // "0.05".
        DecimalFormat format = new DecimalFormat("#0.00");
        return format.format(price / 100);
    }

    //元转分
    public static String yuanToFen(String point) {
        String pointNum="";
        // A null or empty input shows a toast and returns "0". Non-numeric text makes parseDouble
        // throw, and nothing here catches it. For example, "12.5" becomes 1250 and then "1250".
        // The long from Math.round is cast to int, so amounts beyond the int range wrap around.
        if (point != null && !point.equals("")) {
            Double dis = Double.parseDouble(point);
            // 四舍五入，避免浮点误差（如0.29*100=28.999...）
            int dis_int = (int) Math.round(dis * 100);
            pointNum = dis_int + "";

        } else {
            ToastUtil.show("请输入数字");
            pointNum = "0";
        }
        return pointNum;
    }
}
