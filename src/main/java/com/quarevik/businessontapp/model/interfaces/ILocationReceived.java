package com.quarevik.businessontapp.model.interfaces;

/**
 * Told by GeocodeManager when a lookup ends. found is false when no place was found.
 */
public interface ILocationReceived {
    void onLocationReceived(boolean found, double lat, double lng);
}
