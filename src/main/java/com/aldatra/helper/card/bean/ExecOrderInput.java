/*
 * Immutable holder for one hex command handed to CardHelper.execOrder.
 */
package com.aldatra.helper.card.bean;

/** One command for the card, as hex. */
public class ExecOrderInput implements Input {
    private final String order;

    public ExecOrderInput(String order) {
        this.order = order;
    }

    public String getOrder() {
        return order;
    }
}
