/*
 * Stand-in for the Kernal ID-card OCR SDK's recognition result: the field names and values read
 * off the card, and the status code of each recognition stage (0 = passed).
 */
package kernal.idcard.android;

import java.io.Serializable;

public class ResultMessage implements Serializable {
    public String[] GetFieldName;
    public String[] GetRecogResult;
    public int ReturnAuthority;
    public int ReturnInitIDCard;
    public int ReturnLoadImageToMemory;
    public int ReturnRecogIDCard;
    public int IsIDCopy;
    public int[] xpos;
    public int[] ypos;
}
