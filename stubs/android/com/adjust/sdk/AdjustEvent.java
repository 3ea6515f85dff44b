package com.adjust.sdk;

/**
 * A plain stand-in for the Adjust attribution SDK's event, made from the event's token.
 */
public class AdjustEvent {

    public AdjustEvent(String eventToken) {
    }
}
