/*
 * Supplies the OkHttpClient binding to the Dagger graph. Each get call pulls the application
 * Context and ProfileManager from their providers and passes them to
 * NetworkModule.INSTANCE.provideOkHttpClient. Singleton scope is recorded only as metadata, so any
 * caching belongs to the component that wraps this factory. The factory itself calls the module on
 * every get.
 */
package com.alnolix.stampssdk.di;

import android.content.Context;

import com.alnolix.stampssdk.utils.ProfileManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.OkHttpClient;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<Context> contextProvider;

  private final Provider<ProfileManager> profileManagerProvider;

  public NetworkModule_ProvideOkHttpClientFactory(Provider<Context> contextProvider,
      Provider<ProfileManager> profileManagerProvider) {
    this.contextProvider = contextProvider;
    this.profileManagerProvider = profileManagerProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(contextProvider.get(), profileManagerProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<ProfileManager> profileManagerProvider) {
    // Adapts the javax.inject providers to Dagger's Provider type, so both create overloads reach
    // the same constructor.
    return new NetworkModule_ProvideOkHttpClientFactory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(profileManagerProvider));
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(Provider<Context> contextProvider,
      Provider<ProfileManager> profileManagerProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(contextProvider, profileManagerProvider);
  }

  public static OkHttpClient provideOkHttpClient(Context context, ProfileManager profileManager) {
    // checkNotNullFromProvides throws NullPointerException if the module returns null, because
    // this binding is not declared nullable.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(context, profileManager));
  }
}
