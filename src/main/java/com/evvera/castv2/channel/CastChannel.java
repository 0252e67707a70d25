package com.evvera.castv2.channel;

/**
 * The Google Cast v2 channel to a cast device (messages of com.evvera.castv2.CastProtos).
 */
public class CastChannel {

    // extra logging of the cast messages (-logGoogleCastMessages)
    public static boolean logMessages = false;
}
