/*
 * Stand-in for the CMB pay SDK's response (a payment service, not rebuilt). A new response holds
 * the CMB side's answer: unpaid, unless a test sets answerCode to 0 (paid).
 */
package cmbapi;

public class CMBResponse {

    public static int answerCode = -1;

    public static String answerMsg = "未支付";

    public int respCode = answerCode;

    public String respMsg = answerMsg;
}
