package com.norleno.audioengine;

/** The strings used by the AudioEngine module. */
public final class R$string {
    /** I/O error. */
    public static final int ioError = 2131624041;
    /** Unknown network error. */
    public static final int unknownNetworkError = 2131624120;
}
