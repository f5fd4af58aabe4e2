/*
 * Message texts for CardHelperException thrown by the card helpers.
 */
package com.aldatra.helper.card.macro;

public class ExceptionDefine {
    public static final String INPUT_PARAMS_NULL = "输入参数为空";
}
