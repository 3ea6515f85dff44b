package com.quarevik.businessontapp.model.enums;

/**
 * The server calls the app makes, each with its path under the server address.
 */
public enum Endpoint {

    COMMENT_CREATE("/comment/create"),
    COMMENT_FLAG("/comment/flag"),
    COMMENT_LIKE("/comment/like"),
    COMMENT_MODIFY_FOR_USER("/comment/modifyForUser"),
    CONTENTTYPE_ALL("/contentType/all"),
    GCM_ALL("/gcm/all"),
    GCM_REGISTER("/gcm/register"),
    GEN_TEMP_TOKEN("/user/genTempToken"),
    INTERACT("/post/interact"),
    INTERSTITIAL("/interstitial"),
    LEADERBOARD("/user/leaderboard"),
    POST_CREATE("/post/create"),
    POST_INSPECT("/post/inspect"),
    QUERY("/post/query"),
    QUERY_CHANNEL("/post/queryChannel"),
    SEARCH("/search"),
    SEARCH_USER("/search/user"),
    SLIDESHOW_COMPLETE("/slideshow/complete"),
    SUBSCRIBE_A_NOTICE("/gcm/subscribe"),
    TROPHY_ALL("/trophy/all"),
    UNSUBSCRIBE_TO_A_NOTICE("/gcm/unsubscribe"),
    USER_ADD_CONTACT("/user/addContact"),
    USER_ALERTS_CLEAR("/user/alertsClear"),
    USER_ANON_INSPECT("/user/anonInspect"),
    USER_CLEAR_ALERT("/user/clearAlert"),
    USER_CLEAR_ALL_ALERT("/user/clearAllAlert"),
    USER_FORGET_PASSWORD("/user/forgetPassword"),
    USER_LOGIN("/user/login"),
    USER_MY_CONTACT("/user/myContact"),
    USER_NEAR("/user/near"),
    USER_REGISTER("/user/register"),
    USER_REMOVE_CONTACT("/user/removeContact"),
    USER_SAVE("/user/save"),
    VALID_URL_KEY("/user/validUrlKey");

    private String path;

    private Endpoint(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
