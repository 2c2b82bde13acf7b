/*
 * Receives device data with a response code, or a UI timeout.
 */
package com.quavidex.btsmartlight.listener;

public interface DataListener {
    void dataReceived(int responseCode, byte[] data);

    void UITimeout();
}
