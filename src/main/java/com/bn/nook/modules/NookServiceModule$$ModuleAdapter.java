/*
 * Describes the module to the Dagger graph. The constructor declares its fourteen injectable entry
 * points, no static injections and no included modules. newModule supplies an instance when the
 * caller gives none, and getBindings registers one provider adapter per module method. All
 * adapters share the same module instance, and the graph links them by matching key strings, not
 * by registration order.
 */
package com.bn.nook.modules;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;

public final class NookServiceModule$$ModuleAdapter extends ModuleAdapter<NookServiceModule> {
  /**
   * Each members/ key names a class whose fields the graph can inject, and the list mirrors the
   * module's injects annotation in the same order.
   */
  private static final String[] INJECTS = { "members/com.bn.nook.audio.ResetPasswordActivity", "members/com.bn.nook.audio.MainActivity", "members/com.bn.nook.audio.NookPurchaser", "members/com.bn.nook.audio.StoreFragment", "members/com.bn.nook.audio.DetailsFragment", "members/com.bn.nook.audio.StoreAdapter", "members/com.bn.nook.audio.AddCardDialog", "members/com.bn.nook.audio.ConfirmPurchaseDialog", "members/com.bn.nook.audio.ConfirmPasswordDialog", "members/com.bn.nook.audio.CategoryFragment", "members/com.bn.nook.audio.CategoryAdapter", "members/com.bn.nook.audio.CategoryListActivity", "members/com.bn.nook.audio.RegisterActivity", "members/com.bn.nook.audio.AccountFragment", };

  private static final Class<?>[] STATIC_INJECTIONS = { };

  private static final Class<?>[] INCLUDES = { };

  public NookServiceModule$$ModuleAdapter() {
    // The arguments mean, in order, that this is not an overriding module, that it is complete so
    // every dependency must resolve inside it, and that it is a library so unused bindings are not
    // flagged.
    super(NookServiceModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public NookServiceModule newModule() {
    return new NookServiceModule();
  }

  @Override public void getBindings(BindingsGroup map, NookServiceModule module) {
    // These are nine bindings, and each key must equal the string the adapters request in attach.
    // For example, the RestAdapter adapter asks for the Endpoint, Client and Converter keys
    // registered here.
    map.contributeProvidesBinding("retrofit.Endpoint", new NookServiceModule$$ModuleAdapter$ProvideEndpointProvidesAdapter(module));
    map.contributeProvidesBinding("com.squareup.okhttp.OkHttpClient", new NookServiceModule$$ModuleAdapter$ProvideOkHttpClientProvidesAdapter(module));
    map.contributeProvidesBinding("retrofit.client.Client", new NookServiceModule$$ModuleAdapter$ProvideClientProvidesAdapter(module));
    map.contributeProvidesBinding("com.norleno.audioengine.model.util.AudioEngineTypeAdapterFactory", new NookServiceModule$$ModuleAdapter$ProvideAudioEngineTypeAdapterFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.google.gson.GsonBuilder", new NookServiceModule$$ModuleAdapter$ProvideGsonBuilderProvidesAdapter(module));
    map.contributeProvidesBinding("com.google.gson.Gson", new NookServiceModule$$ModuleAdapter$ProvideGsonProvidesAdapter(module));
    map.contributeProvidesBinding("retrofit.converter.Converter", new NookServiceModule$$ModuleAdapter$ProvideConverterProvidesAdapter(module));
    map.contributeProvidesBinding("retrofit.RestAdapter", new NookServiceModule$$ModuleAdapter$ProvideRestAdapterProvidesAdapter(module));
    map.contributeProvidesBinding("com.bn.nook.api.NookService", new NookServiceModule$$ModuleAdapter$ProvideNookServiceProvidesAdapter(module));
  }
}
