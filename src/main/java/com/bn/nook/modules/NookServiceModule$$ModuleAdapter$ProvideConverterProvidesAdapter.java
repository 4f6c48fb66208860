/*
 * Supplies the Retrofit Converter by linking to the Gson binding in attach and passing the
 * resolved Gson into provideConverter on get. getDependencies reports that one dependency to the
 * graph.
 */
package com.bn.nook.modules;

import com.google.gson.Gson;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import retrofit.converter.Converter;

public final class NookServiceModule$$ModuleAdapter$ProvideConverterProvidesAdapter
    extends ProvidesBinding<Converter>
    implements Provider<Converter> {
  private final NookServiceModule module;
  private Binding<Gson> gson;

  public NookServiceModule$$ModuleAdapter$ProvideConverterProvidesAdapter(NookServiceModule module) {
    super("retrofit.converter.Converter", true, "com.bn.nook.modules.NookServiceModule", "provideConverter");
    this.module = module;
    setLibrary(true);
  }

  @Override public void attach(Linker linker) {
    gson = (Binding<Gson>) linker.requestBinding("com.google.gson.Gson", NookServiceModule.class, getClass().getClassLoader());
  }

  @Override public Converter get() {
    // gson.get() goes through the linked binding, so the Converter wraps the Gson built by the
    // module's provideGson rather than one made here.
    return module.provideConverter(gson.get());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(gson);
  }
}
