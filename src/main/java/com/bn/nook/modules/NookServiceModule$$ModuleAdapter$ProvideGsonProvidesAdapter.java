/*
 * Produces the Gson binding from the GsonBuilder binding. attach links the builder, get passes its
 * instance to provideGson, and getDependencies reports it, so the Gson is built from the builder
 * that already carries the audio-engine factory.
 */
package com.bn.nook.modules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class NookServiceModule$$ModuleAdapter$ProvideGsonProvidesAdapter
    extends ProvidesBinding<Gson>
    implements Provider<Gson> {
  private final NookServiceModule module;
  private Binding<GsonBuilder> builder;

  public NookServiceModule$$ModuleAdapter$ProvideGsonProvidesAdapter(NookServiceModule module) {
    super("com.google.gson.Gson", true, "com.bn.nook.modules.NookServiceModule", "provideGson");
    this.module = module;
    setLibrary(true);
  }

  @Override public void attach(Linker linker) {
    builder = (Binding<GsonBuilder>) linker.requestBinding("com.google.gson.GsonBuilder", NookServiceModule.class, getClass().getClassLoader());
  }

  @Override public Gson get() {
    // The builder received here is the shared singleton, which provideGson changes in place with
    // its date format before building.
    return module.provideGson(builder.get());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(builder);
  }
}
