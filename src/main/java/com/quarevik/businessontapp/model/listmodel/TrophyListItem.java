package com.quarevik.businessontapp.model.listmodel;

import com.quarevik.businessontapp.model.Trophy;

import java.util.List;

/**
 * A row of the trophy list: a trophy group's title and description with its trophies, each marked
 * earned or not.
 */
public class TrophyListItem {
    private String title;
    private String description;
    private List<Trophy> trophies;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Trophy> getTrophies() {
        return trophies;
    }

    public void setTrophies(List<Trophy> trophies) {
        this.trophies = trophies;
    }
}
