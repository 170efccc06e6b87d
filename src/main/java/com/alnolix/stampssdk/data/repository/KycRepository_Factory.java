/*
 * Builds KycRepository instances for Dagger from a provider of StampsApiService. get asks the
 * stored provider for the service on every call and passes it to newInstance. The two create
 * overloads take either kind of provider, and a javax.inject provider is wrapped first, so both
 * paths give the same factory.
 */
package com.alnolix.stampssdk.data.repository;

import com.alnolix.stampssdk.data.network.StampsApiService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KycRepository_Factory implements Factory<KycRepository> {
  private final Provider<StampsApiService> apiServiceProvider;

  public KycRepository_Factory(Provider<StampsApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public KycRepository get() {
    // Nothing is cached here, so each call fetches a service and constructs a new repository.
    return newInstance(apiServiceProvider.get());
  }

  public static KycRepository_Factory create(
      javax.inject.Provider<StampsApiService> apiServiceProvider) {
    // Wrapping lets the single constructor, which takes only Dagger's own Provider type, serve
    // javax.inject callers too.
    return new KycRepository_Factory(Providers.asDaggerProvider(apiServiceProvider));
  }

  public static KycRepository_Factory create(Provider<StampsApiService> apiServiceProvider) {
    return new KycRepository_Factory(apiServiceProvider);
  }

  public static KycRepository newInstance(StampsApiService apiService) {
    return new KycRepository(apiService);
  }
}
