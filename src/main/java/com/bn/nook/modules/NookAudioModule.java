package com.bn.nook.modules;

import com.bn.nook.audio.NookAudio;

/**
 * Holds the application instance. It declares no provider methods.
 */
public final class NookAudioModule {
    private final NookAudio app;

    public NookAudioModule(NookAudio app) {
        this.app = app;
    }
    // No specific providers for app return objects
    // Any application objects which want Provider methods will get them from the
    // NookServiceModule
}
