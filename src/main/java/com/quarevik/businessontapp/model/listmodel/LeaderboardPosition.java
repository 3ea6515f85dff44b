package com.quarevik.businessontapp.model.listmodel;

/**
 * One row of the leaderboard: a user and their rank.
 */
public class LeaderboardPosition {
    private String id;
    private String name;
    private String image;
    private int pos;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}
