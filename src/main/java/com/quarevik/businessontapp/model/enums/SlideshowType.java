package com.quarevik.businessontapp.model.enums;

/**
 * The kinds of slide in a slideshow, each with the "type" text the server sends for it.
 */
public enum SlideshowType {

    STORY("story"),
    HEADING("heading"),
    DRAG_DROP("drag_drop"),
    MULTI_CHOICE("multi_choice");

    private String type;

    private SlideshowType(String type) {
        this.type = type;
    }

    /**
     * Maps a slide's "type" to its kind. Any other text, including an empty one, gives STORY, a
     * plain content slide.
     */
    public static SlideshowType getType(String serverType) {
        for (SlideshowType slideshowType : values()) {
            if (slideshowType.type.equals(serverType)) {
                return slideshowType;
            }
        }
        return STORY;
    }
}
