/*
 * Builds the shared GsonBuilder binding from the audio-engine type adapter factory. attach
 * resolves the factory binding, get hands its instance to provideGsonBuilder, and getDependencies
 * lists the factory so the graph can validate it.
 */
package com.bn.nook.modules;

import com.norleno.audioengine.model.util.AudioEngineTypeAdapterFactory;
import com.google.gson.GsonBuilder;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class NookServiceModule$$ModuleAdapter$ProvideGsonBuilderProvidesAdapter
    extends ProvidesBinding<GsonBuilder>
    implements Provider<GsonBuilder> {
  private final NookServiceModule module;
  private Binding<AudioEngineTypeAdapterFactory> factory;

  public NookServiceModule$$ModuleAdapter$ProvideGsonBuilderProvidesAdapter(NookServiceModule module) {
    super("com.google.gson.GsonBuilder", true, "com.bn.nook.modules.NookServiceModule", "provideGsonBuilder");
    this.module = module;
    setLibrary(true);
  }

  @Override public void attach(Linker linker) {
    factory = (Binding<AudioEngineTypeAdapterFactory>) linker.requestBinding("com.norleno.audioengine.model.util.AudioEngineTypeAdapterFactory", NookServiceModule.class, getClass().getClassLoader());
  }

  @Override public GsonBuilder get() {
    // factory.get() runs first, so the factory exists before the builder that registers it is
    // made.
    return module.provideGsonBuilder(factory.get());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(factory);
  }
}
