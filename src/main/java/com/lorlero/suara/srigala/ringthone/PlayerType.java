/*
 * The only player kind defined here is STREAM.
 */
package com.lorlero.suara.srigala.ringthone;

public enum PlayerType {
    STREAM
}
