package com.pelberix.soundeffects;

/** How the screens' player plays its tracks; streaming through AudioService is the only kind. */
public enum PlayerType {
    STREAM
}
