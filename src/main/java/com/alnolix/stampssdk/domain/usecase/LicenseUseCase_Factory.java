/*
 * Builds LicenseUseCase objects from a LicenseRepository provider. The scope metadata is empty, so
 * the binding is unscoped and every get creates a fresh use case through newInstance. The
 * repository is fetched anew each time, and whether it is shared depends on that provider's own
 * scope.
 */
package com.alnolix.stampssdk.domain.usecase;

import com.alnolix.stampssdk.data.repository.LicenseRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class LicenseUseCase_Factory implements Factory<LicenseUseCase> {
  private final Provider<LicenseRepository> licenseRepositoryProvider;

  public LicenseUseCase_Factory(Provider<LicenseRepository> licenseRepositoryProvider) {
    this.licenseRepositoryProvider = licenseRepositoryProvider;
  }

  @Override
  public LicenseUseCase get() {
    // Fetches the repository on every call, so two use cases share a repository only if its
    // binding is scoped.
    return newInstance(licenseRepositoryProvider.get());
  }

  public static LicenseUseCase_Factory create(
      javax.inject.Provider<LicenseRepository> licenseRepositoryProvider) {
    return new LicenseUseCase_Factory(Providers.asDaggerProvider(licenseRepositoryProvider));
  }

  public static LicenseUseCase_Factory create(
      Provider<LicenseRepository> licenseRepositoryProvider) {
    return new LicenseUseCase_Factory(licenseRepositoryProvider);
  }

  /**
   * Exposes the constructor call so other code can build the use case with an explicit repository,
   * bypassing the provider.
   */
  public static LicenseUseCase newInstance(LicenseRepository licenseRepository) {
    return new LicenseUseCase(licenseRepository);
  }
}
