/*
 * Three connection outcomes, each with the text getErrorMessage returns, including GOOD_TO_GO,
 * whose text is not an error.
 */
package com.quarevik.businessontapp.model;

public enum ServerResponse {

    NO_INTERNET("You must have a network connection to use this application."),
    SERVER_ISSUE("Server connection failed. Try again later."),
    GOOD_TO_GO("Good to go");

    private String errorMessage;

    private ServerResponse(String message) {
        this.errorMessage = message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
