/*
 * Exposes the module's audio-engine type adapter factory to the Dagger graph as a singleton
 * binding with no dependencies, so get calls straight into the module and there is nothing to
 * attach.
 */
package com.bn.nook.modules;

import com.norleno.audioengine.model.util.AudioEngineTypeAdapterFactory;

import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class NookServiceModule$$ModuleAdapter$ProvideAudioEngineTypeAdapterFactoryProvidesAdapter
    extends ProvidesBinding<AudioEngineTypeAdapterFactory>
    implements Provider<AudioEngineTypeAdapterFactory> {
  private final NookServiceModule module;

  public NookServiceModule$$ModuleAdapter$ProvideAudioEngineTypeAdapterFactoryProvidesAdapter(NookServiceModule module) {
    // The key must match the string the GsonBuilder adapter requests, or that request cannot be
    // resolved.
    super("com.norleno.audioengine.model.util.AudioEngineTypeAdapterFactory", true, "com.bn.nook.modules.NookServiceModule", "provideAudioEngineTypeAdapterFactory");
    this.module = module;
    setLibrary(true);
  }

  @Override public AudioEngineTypeAdapterFactory get() {
    return module.provideAudioEngineTypeAdapterFactory();
  }
}
