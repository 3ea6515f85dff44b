// A plain stand-in for com.crashlytics.android.answers.SignUpEvent (not the real library).
package com.crashlytics.android.answers;

/** A sign-up, with its method and outcome. */
public class SignUpEvent extends AnswersEvent<SignUpEvent> {

    public SignUpEvent putMethod(String method) {
        return put("method", method);
    }

    public SignUpEvent putSuccess(boolean success) {
        return put("success", success);
    }

    @Override
    String getName() {
        return "signUp";
    }
}
