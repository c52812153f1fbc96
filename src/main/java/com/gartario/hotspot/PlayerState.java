/*
 * Three states of playback: playing, paused and ended.
 */
package com.gartario.hotspot;

public enum PlayerState {
    PLAYING,
    PAUSED,
    ENDED
}
