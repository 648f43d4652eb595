/*
 * Lists the player kinds; STREAM is the only one.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

/**
 * The kind of player the audio screens use.
 */
public enum PlayerType {
    STREAM
}
