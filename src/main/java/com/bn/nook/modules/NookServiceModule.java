/*
 * Wires the HTTP API client. OkHttpClient is wrapped as a Retrofit Client, and the audio-engine
 * type adapter factory is registered on a GsonBuilder whose Gson becomes the Converter. Endpoint,
 * Client and Converter are then combined into a RestAdapter that creates the NookService
 * implementation. Every provider is a singleton, so a graph builds each object once and shares it
 * among the listed injection targets.
 */
package com.bn.nook.modules;

import com.bn.nook.api.NookService;
import com.bn.nook.audio.AccountFragment;
import com.bn.nook.audio.AddCardDialog;
import com.bn.nook.audio.CategoryAdapter;
import com.bn.nook.audio.CategoryFragment;
import com.bn.nook.audio.CategoryListActivity;
import com.bn.nook.audio.ConfirmPasswordDialog;
import com.bn.nook.audio.ConfirmPurchaseDialog;
import com.bn.nook.audio.DetailsFragment;
import com.bn.nook.audio.MainActivity;
import com.bn.nook.audio.NookPurchaser;
import com.bn.nook.audio.RegisterActivity;
import com.bn.nook.audio.ResetPasswordActivity;
import com.bn.nook.audio.StoreAdapter;
import com.bn.nook.audio.StoreFragment;
import com.norleno.audioengine.model.util.AudioEngineTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import retrofit.Endpoint;
import retrofit.Endpoints;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * library = true lets the graph accept bindings that none of the injects classes request.
 */
@Module(
        injects = {
                ResetPasswordActivity.class,
                MainActivity.class,
                NookPurchaser.class,
                StoreFragment.class,
                DetailsFragment.class,
                StoreAdapter.class,
                AddCardDialog.class,
                ConfirmPurchaseDialog.class,
                ConfirmPasswordDialog.class,
                CategoryFragment.class,
                CategoryAdapter.class,
                CategoryListActivity.class,
                RegisterActivity.class,
                AccountFragment.class,
        },
        library = true)
public class NookServiceModule {
    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient() {
        return new OkHttpClient();
    }

    @Provides
    @Singleton
    Endpoint provideEndpoint() {
        // The nook.api.url system property overrides the built-in base address. It is read when
        // the singleton is first created, so setting it later has no effect on that graph.
        return Endpoints.newFixedEndpoint(System.getProperty("nook.api.url", "https://audio-api.example/v2"));
    }

    @Provides
    @Singleton
    Client provideClient(OkHttpClient client) {
        return new OkClient(client);
    }

    @Provides
    @Singleton
    AudioEngineTypeAdapterFactory provideAudioEngineTypeAdapterFactory() {
        return new AudioEngineTypeAdapterFactory();
    }

    @Provides
    @Singleton
    GsonBuilder provideGsonBuilder(AudioEngineTypeAdapterFactory factory) {
        return new GsonBuilder()
                .registerTypeAdapterFactory(factory);
    }

    // setDateFormat changes the shared GsonBuilder in place, so anyone injecting GsonBuilder after
    // Gson is built receives it with the yyyy-MM-dd pattern already set. That pattern is
    // date-only, so Date values are written without a time of day.
    @Provides
    @Singleton
    Gson provideGson(GsonBuilder builder) {
        return builder
                .setDateFormat("yyyy-MM-dd")
                .create();
    }

    @Provides
    @Singleton
    Converter provideConverter(Gson gson) {
        return new GsonConverter(gson);
    }

    @Provides
    @Singleton
    RestAdapter provideRestAdapter(Endpoint endpoint, Client client, Converter converter) {
        // Request and response bodies carry passwords and card data, so they are not logged.
        return new RestAdapter.Builder()
                .setClient(client)
                .setEndpoint(endpoint)
                .setConverter(converter)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }

    // create returns a proxy implementing the NookService interface, whose calls go out through
    // the adapter's endpoint, client and converter.
    @Provides
    @Singleton
    NookService provideNookService(RestAdapter adapter) {
        return adapter.create(NookService.class);
    }
}
