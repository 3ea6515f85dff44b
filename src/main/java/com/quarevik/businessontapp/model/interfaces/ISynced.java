package com.quarevik.businessontapp.model.interfaces;

/**
 * Told by SyncResponses once every expected sync reply has arrived.
 */
public interface ISynced {
    void SyncDone();
}
