/*
 * Adapts the module's OkHttpClient into a Retrofit Client binding. attach looks up the
 * OkHttpClient binding from the linker, get feeds its instance to provideClient, and
 * getDependencies reports it so the graph can check it.
 */
package com.bn.nook.modules;

import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import retrofit.client.Client;

public final class NookServiceModule$$ModuleAdapter$ProvideClientProvidesAdapter
    extends ProvidesBinding<Client>
    implements Provider<Client> {
  private final NookServiceModule module;
  private Binding<OkHttpClient> client;

  public NookServiceModule$$ModuleAdapter$ProvideClientProvidesAdapter(NookServiceModule module) {
    super("retrofit.client.Client", true, "com.bn.nook.modules.NookServiceModule", "provideClient");
    this.module = module;
    setLibrary(true);
  }

  @Override public void attach(Linker linker) {
    // This must run before get, because until then client is null and get would throw a
    // NullPointerException.
    client = (Binding<OkHttpClient>) linker.requestBinding("com.squareup.okhttp.OkHttpClient", NookServiceModule.class, getClass().getClassLoader());
  }

  @Override public Client get() {
    return module.provideClient(client.get());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(client);
  }
}
