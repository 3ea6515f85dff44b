package com.quarevik.businessontapp.model.listmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a drag-and-drop or multiple-choice slide. choices and icons are empty lists from
 * the start and are filled in place. anwsered and correct record the user's try.
 */
public class SlideshowDragDrop {
    private String question;
    private String answer;
    private List<String> choices = new ArrayList<String>();
    private List<String> icons = new ArrayList<String>();
    private boolean anwsered;
    private boolean correct;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public List<String> getChoices() {
        return choices;
    }

    public List<String> getIcons() {
        return icons;
    }

    public boolean isAnwsered() {
        return anwsered;
    }

    public void setAnwsered(boolean anwsered) {
        this.anwsered = anwsered;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }
}
