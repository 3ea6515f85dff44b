package com.quarevik.businessontapp.model.listmodel;

/**
 * One switch row of the channel and notification settings: the id it stands for, its text and
 * whether it is on.
 */
public class SettingOnOff {
    private String id;
    private String text;
    private boolean enabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
