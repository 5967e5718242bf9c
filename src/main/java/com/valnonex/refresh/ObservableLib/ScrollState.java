/*
 * Three scroll directions, with STOP for no scroll in progress.
 */
package com.valnonex.refresh.ObservableLib;

public enum ScrollState {
    STOP, UP, DOWN
}
