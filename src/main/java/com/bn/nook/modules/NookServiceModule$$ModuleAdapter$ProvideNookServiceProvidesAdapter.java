/*
 * Turns the RestAdapter binding into the NookService binding. attach links the adapter, get calls
 * provideNookService with it, and getDependencies reports it, so NookService ends the chain that
 * OkHttpClient, Client, Converter and Endpoint feed into.
 */
package com.bn.nook.modules;

import com.bn.nook.api.NookService;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import retrofit.RestAdapter;

public final class NookServiceModule$$ModuleAdapter$ProvideNookServiceProvidesAdapter
    extends ProvidesBinding<NookService>
    implements Provider<NookService> {
  private final NookServiceModule module;
  private Binding<RestAdapter> restAdapter;

  public NookServiceModule$$ModuleAdapter$ProvideNookServiceProvidesAdapter(NookServiceModule module) {
    super("com.bn.nook.api.NookService", true, "com.bn.nook.modules.NookServiceModule", "provideNookService");
    this.module = module;
    setLibrary(true);
  }

  @Override public void attach(Linker linker) {
    // The requiredBy argument names the module class, so a missing RestAdapter binding is reported
    // against it.
    restAdapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", NookServiceModule.class, getClass().getClassLoader());
  }

  @Override public NookService get() {
    return module.provideNookService(restAdapter.get());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(restAdapter);
  }
}
