/*
 * Binds the Retrofit Endpoint with no dependencies, and get returns whatever provideEndpoint
 * builds from the system property or its default.
 */
package com.bn.nook.modules;

import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import retrofit.Endpoint;

public final class NookServiceModule$$ModuleAdapter$ProvideEndpointProvidesAdapter
    extends ProvidesBinding<Endpoint>
    implements Provider<Endpoint> {
  private final NookServiceModule module;

  public NookServiceModule$$ModuleAdapter$ProvideEndpointProvidesAdapter(NookServiceModule module) {
    // true marks the binding singleton, so the endpoint address is read once per graph.
    super("retrofit.Endpoint", true, "com.bn.nook.modules.NookServiceModule", "provideEndpoint");
    this.module = module;
    setLibrary(true);
  }

  @Override public Endpoint get() {
    return module.provideEndpoint();
  }
}
