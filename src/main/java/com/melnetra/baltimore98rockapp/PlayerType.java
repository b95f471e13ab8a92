package com.melnetra.baltimore98rockapp;

/**
 * The kind of player the screens ask AudioService for; the intents send its ordinal.
 */
public enum PlayerType {
    /**
     * The only value, so its ordinal sent in intents is 0; a value added before it changes that.
     */
    STREAM
}
