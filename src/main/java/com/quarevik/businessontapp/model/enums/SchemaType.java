package com.quarevik.businessontapp.model.enums;

/**
 * The lists of the user schema that SchemaManager serves.
 */
public enum SchemaType {
    INDUSTRY,
    THEMES,
    TALENTS,
    SKILLS,
    HOBBIES,
    PROFILE_AVATAR
}
