package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/** How the audio screens play their tracks. */
public enum PlayerType
{
    /**
     * The only constant, so every audio screen uses the same playback mode.
     */
    STREAM
}
