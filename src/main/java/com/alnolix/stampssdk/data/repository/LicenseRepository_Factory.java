/*
 * Supplies LicenseRepository instances to Dagger, built from a StampsApiService that it takes from
 * an injected provider. The static newInstance does the construction, and get only resolves the
 * service on each call before delegating to it. The create overloads accept a Dagger provider
 * directly, or a javax.inject provider that they adapt first.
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
public final class LicenseRepository_Factory implements Factory<LicenseRepository> {
  private final Provider<StampsApiService> apiServiceProvider;

  public LicenseRepository_Factory(Provider<StampsApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public LicenseRepository get() {
    // No repository is held between calls, so every call builds a fresh one from whatever service
    // the provider returns.
    return newInstance(apiServiceProvider.get());
  }

  public static LicenseRepository_Factory create(
      javax.inject.Provider<StampsApiService> apiServiceProvider) {
    return new LicenseRepository_Factory(Providers.asDaggerProvider(apiServiceProvider));
  }

  public static LicenseRepository_Factory create(Provider<StampsApiService> apiServiceProvider) {
    return new LicenseRepository_Factory(apiServiceProvider);
  }

  // This is the one place that calls the LicenseRepository constructor, so the instance-based get
  // and any static caller build it the same way.
  public static LicenseRepository newInstance(StampsApiService apiService) {
    return new LicenseRepository(apiService);
  }
}
