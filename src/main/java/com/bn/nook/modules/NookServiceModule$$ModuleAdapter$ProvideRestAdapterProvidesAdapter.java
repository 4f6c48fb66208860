/*
 * Assembles the RestAdapter binding from three others. attach links Endpoint, Client and
 * Converter, get resolves each and passes them to provideRestAdapter, and getDependencies reports
 * all three so the graph can validate them before use.
 */
package com.bn.nook.modules;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.converter.Converter;

public final class NookServiceModule$$ModuleAdapter$ProvideRestAdapterProvidesAdapter
    extends ProvidesBinding<RestAdapter>
    implements Provider<RestAdapter> {
  private final NookServiceModule module;
  private Binding<Endpoint> endpoint;
  private Binding<Client> client;
  private Binding<Converter> converter;

  public NookServiceModule$$ModuleAdapter$ProvideRestAdapterProvidesAdapter(NookServiceModule module) {
    super("retrofit.RestAdapter", true, "com.bn.nook.modules.NookServiceModule", "provideRestAdapter");
    this.module = module;
    setLibrary(true);
  }

  /**
   * All three lookups must run before get, since any field left null fails with a
   * NullPointerException on the first request for the adapter.
   */
  @Override public void attach(Linker linker) {
    endpoint = (Binding<Endpoint>) linker.requestBinding("retrofit.Endpoint", NookServiceModule.class, getClass().getClassLoader());
    client = (Binding<Client>) linker.requestBinding("retrofit.client.Client", NookServiceModule.class, getClass().getClassLoader());
    converter = (Binding<Converter>) linker.requestBinding("retrofit.converter.Converter", NookServiceModule.class, getClass().getClassLoader());
  }

  @Override public RestAdapter get() {
    // The argument order must match provideRestAdapter's parameters: endpoint, client, converter.
    return module.provideRestAdapter(endpoint.get(), client.get(), converter.get());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(endpoint);
    getBindings.add(client);
    getBindings.add(converter);
  }
}
