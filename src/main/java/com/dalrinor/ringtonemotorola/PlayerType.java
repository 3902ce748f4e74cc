/*
 * Only STREAM is defined.
 */
package com.dalrinor.ringtonemotorola;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
