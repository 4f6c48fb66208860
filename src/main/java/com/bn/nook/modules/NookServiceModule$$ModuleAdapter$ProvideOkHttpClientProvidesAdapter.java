/*
 * Binds OkHttpClient with no dependencies, and get returns provideOkHttpClient's new client, which
 * the Client adapter then wraps.
 */
package com.bn.nook.modules;

import com.squareup.okhttp.OkHttpClient;

import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class NookServiceModule$$ModuleAdapter$ProvideOkHttpClientProvidesAdapter
    extends ProvidesBinding<OkHttpClient>
    implements Provider<OkHttpClient> {
  private final NookServiceModule module;

  public NookServiceModule$$ModuleAdapter$ProvideOkHttpClientProvidesAdapter(NookServiceModule module) {
    // The singleton flag means the Client adapter receives one shared OkHttpClient per graph.
    super("com.squareup.okhttp.OkHttpClient", true, "com.bn.nook.modules.NookServiceModule", "provideOkHttpClient");
    this.module = module;
    setLibrary(true);
  }

  @Override public OkHttpClient get() {
    return module.provideOkHttpClient();
  }
}
