package com.appyet.view.observablescrollview;

/** Direction of the content at the end of a touch: UP when it scrolled further down the list. */
public enum ScrollState {
    STOP, UP, DOWN
}
