package com.quarevik.businessontapp.model.interfaces;

/**
 * Told by SettingsOnOffAdapter when the user flips a setting's switch.
 */
public interface IOnOff {
    void alertServerOfChange(String id, boolean enabled);
}
