/*
 * Reads a platform user from a login answer's data object into immutable fields, with the token
 * and sid grouped in a Session.
 */
package com.bravalio.platform.android.model;

import org.json.JSONObject;

/**
 * A platform user as a login answers it: {"uid", "email", "user_type", "token", "sid"}. User type 0
 * is an anonymous (device) account.
 */
public class XinydUser {
    private final String userId;
    private final String email;
    private final int userType;
    private final Session session;

    public XinydUser(JSONObject data) {
        // Missing keys default to empty strings and type 0, so an answer without user_type reads
        // as an anonymous account.
        userId = data.optString("uid", "");
        email = data.optString("email", "");
        userType = data.optInt("user_type", 0);
        session = new Session(data.optString("token", ""), data.optString("sid", ""));
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public int getUserType() {
        return userType;
    }

    public Session getSession() {
        return session;
    }

    public static class Session {
        private final String token;
        private final String sid;

        /**
         * Package-private, so only the model package can make a Session; XinydUser makes one from
         * token and sid.
         */
        Session(String token, String sid) {
            this.token = token;
            this.sid = sid;
        }

        public String getToken() {
            return token;
        }

        public String getSID() {
            return sid;
        }
    }
}
