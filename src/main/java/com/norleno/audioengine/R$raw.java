package com.norleno.audioengine;

/** Raw resource ids. */
public final class R$raw {
    /** Test audio content. */
    public static final int test_content = 2131099648;
}
