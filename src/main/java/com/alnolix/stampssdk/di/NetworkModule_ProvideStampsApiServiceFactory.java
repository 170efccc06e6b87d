/*
 * Supplies StampsApiService by handing an OkHttpClient and a ProfileManager to
 * NetworkModule.INSTANCE.provideStampsApiService. The client arrives through its own provider, so
 * the OkHttpClient binding is resolved before the service is built. When that provider is the
 * scoped one from the component, every service shares one client. Singleton scope appears only as
 * metadata here, and the component does the caching.
 */
package com.alnolix.stampssdk.di;

import com.alnolix.stampssdk.data.network.StampsApiService;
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
@QualifierMetadata
@DaggerGenerated
public final class NetworkModule_ProvideStampsApiServiceFactory implements Factory<StampsApiService> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<ProfileManager> profileManagerProvider;

  public NetworkModule_ProvideStampsApiServiceFactory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<ProfileManager> profileManagerProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.profileManagerProvider = profileManagerProvider;
  }

  @Override
  public StampsApiService get() {
    // Both providers are queried on every call, in argument order: client first, then
    // ProfileManager.
    return provideStampsApiService(okHttpClientProvider.get(), profileManagerProvider.get());
  }

  public static NetworkModule_ProvideStampsApiServiceFactory create(
      javax.inject.Provider<OkHttpClient> okHttpClientProvider,
      javax.inject.Provider<ProfileManager> profileManagerProvider) {
    // Wraps javax.inject providers so callers using either provider type get the same factory.
    return new NetworkModule_ProvideStampsApiServiceFactory(Providers.asDaggerProvider(okHttpClientProvider), Providers.asDaggerProvider(profileManagerProvider));
  }

  public static NetworkModule_ProvideStampsApiServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<ProfileManager> profileManagerProvider) {
    return new NetworkModule_ProvideStampsApiServiceFactory(okHttpClientProvider, profileManagerProvider);
  }

  public static StampsApiService provideStampsApiService(OkHttpClient okHttpClient,
      ProfileManager profileManager) {
    // A null result from the module fails right away with NullPointerException instead of being
    // injected.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideStampsApiService(okHttpClient, profileManager));
  }
}
