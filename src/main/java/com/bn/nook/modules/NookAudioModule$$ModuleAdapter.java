/*
 * Dagger module adapter for NookAudioModule that lists the two classes it injects members into and
 * includes NookServiceModule.
 */
package com.bn.nook.modules;

import dagger.internal.ModuleAdapter;

/**
 * A manager for a specific module's states and methods.
 */
public final class NookAudioModule$$ModuleAdapter extends ModuleAdapter<NookAudioModule> {
  /**
   * Keys with the members/ prefix name the classes whose fields Dagger injects.
   */
  private static final String[] INJECTS = { "members/com.bn.nook.audio.NookAudio", "members/com.bn.nook.audio.StoreDatabase", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { NookServiceModule.class, };

  public NookAudioModule$$ModuleAdapter() {
    super(NookAudioModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }
}
