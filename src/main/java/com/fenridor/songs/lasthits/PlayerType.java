/*
 * Kinds of player; only STREAM is defined.
 */
package com.fenridor.songs.lasthits;

public enum PlayerType {
    STREAM
}
