/*
 * Checked failure of a card helper, carrying only a message.
 */
package com.aldatra.helper.card.exceptions;

public class CardHelperException extends Exception {
    public CardHelperException(String message) {
        super(message);
    }
}
