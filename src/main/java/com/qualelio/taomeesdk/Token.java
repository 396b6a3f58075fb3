/*
 * Holds a session token with its user id, type and refresh token, with expiry times in seconds
 * since the epoch; isExpired and restTime compare expire with the current clock.
 */
package com.qualelio.taomeesdk;

import java.util.Date;

public class Token {
    public String token;
    public String userId;
    public long expire;
    public String type;

    public String refreshToken;
    public long refreshTokenExpire;

    /**
     * Safety margin in seconds, 120.
     */
    private final long TOKEN_REMAINING_TIME = 2*60;

    public Token() {
        token = "";
        userId = "";
        expire = 0L;
        type = "qualelio";

        refreshToken = "";
        refreshTokenExpire = 0L;
    }
    public void setToken(String newToken) {
        this.token = newToken;
    }

    public void setUserId(String newUserId) {
        this.userId = newUserId;
    }

    public void setExpire(long newExpire) {
        this.expire = newExpire;
    }

    /**
     * Counts the token as expired once 120 seconds or less remain: with expire = now + 100, 100 <=
     * 120 gives true; with now + 300, it gives false.
     */
    public Boolean isExpired() {
        long now = (new Date().getTime())/1000;
        return (expire - now) <= TOKEN_REMAINING_TIME;
    }

    /**
     * Seconds left until expire, negative once it has passed, narrowed to int.
     */
    public int restTime() {
        long now = (new Date().getTime())/1000;
        return (int) (expire - now);
    }

    public void setType(String newType) { this.type = newType; }

    public void setRefreshToken(String newRefreshToken) {
        this.refreshToken = newRefreshToken;
    }

    public void setRefreshTokenExpire(long newRefreshTokenExpire) {
        this.refreshTokenExpire = newRefreshTokenExpire;
    }


}
