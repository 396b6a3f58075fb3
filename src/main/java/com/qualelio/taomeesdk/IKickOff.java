package com.qualelio.taomeesdk;

/**
 * Receives kickoff events, such as QualelioSDK.KICKOFF_TYPE_KICK.
 */
public interface IKickOff {
    void kickOff(String type);
}
