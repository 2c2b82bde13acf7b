/*
 * Carries one text message in a single public field.
 */
package com.quavidex.btsmartlight.bean;

public class EventBusMessage {
    public String message;

    public EventBusMessage(String message) {
        this.message = message;
    }
}
