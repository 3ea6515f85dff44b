package com.quarevik.businessontapp.model.listmodel;

import com.quarevik.businessontapp.model.enums.SlideshowType;

import java.util.List;

/**
 * One page of a slideshow. A quiz page holds its questions in dragDropList (null for other
 * pages); a results page points back to its quiz through quizId; the closing page is marked last.
 */
public class SlideshowItem {
    private String id;
    private SlideshowType type;
    private String bgImage;
    private String icon;
    private String nextLabel;
    private String title;
    private String content;
    private List<SlideshowDragDrop> dragDropList;
    private String quizId;
    private boolean isResults;
    private String underText;
    private boolean isLast;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SlideshowType getType() {
        return type;
    }

    public void setType(SlideshowType type) {
        this.type = type;
    }

    public String getBgImage() {
        return bgImage;
    }

    public void setBgImage(String bgImage) {
        this.bgImage = bgImage;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getNextLabel() {
        return nextLabel;
    }

    public void setNextLabel(String nextLabel) {
        this.nextLabel = nextLabel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<SlideshowDragDrop> getDragDropList() {
        return dragDropList;
    }

    public void setDragDropList(List<SlideshowDragDrop> dragDropList) {
        this.dragDropList = dragDropList;
    }

    public String getQuizId() {
        return quizId;
    }

    public void setQuizId(String quizId) {
        this.quizId = quizId;
    }

    public boolean isResults() {
        return isResults;
    }

    public void setIsResults(boolean isResults) {
        this.isResults = isResults;
    }

    public String getUnderText() {
        return underText;
    }

    public void setUnderText(String underText) {
        this.underText = underText;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setIsLast(boolean isLast) {
        this.isLast = isLast;
    }
}
