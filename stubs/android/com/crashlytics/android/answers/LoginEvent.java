// A plain stand-in for com.crashlytics.android.answers.LoginEvent (not the real library).
package com.crashlytics.android.answers;

/** A login, with its method and outcome. */
public class LoginEvent extends AnswersEvent<LoginEvent> {

    public LoginEvent putMethod(String method) {
        return put("method", method);
    }

    public LoginEvent putSuccess(boolean success) {
        return put("success", success);
    }

    @Override
    String getName() {
        return "login";
    }
}
