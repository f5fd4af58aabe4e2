package com.aldatra.helper.card.bean;

/** What a CardHelper is given: a device to connect to, or a command to send. */
public interface Input {
}
