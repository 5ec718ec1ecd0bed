package com.tm.speedtest;

/**
 * Listener that a video view keeps for its play and pause events.
 */
public interface PlayPauseListener {
}
