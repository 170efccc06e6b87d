/*
 * Builds LicenseViewModel instances for Dagger. get asks the stored provider for a LicenseUseCase
 * and passes it to newInstance, which calls the constructor. The two create overloads differ only
 * in the provider type they accept.
 */
package com.alnolix.stampssdk.ui.viewmodel;

import com.alnolix.stampssdk.domain.usecase.LicenseUseCase;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class LicenseViewModel_Factory implements Factory<LicenseViewModel> {
  private final Provider<LicenseUseCase> licenseUseCaseProvider;

  public LicenseViewModel_Factory(Provider<LicenseUseCase> licenseUseCaseProvider) {
    this.licenseUseCaseProvider = licenseUseCaseProvider;
  }

  @Override
  public LicenseViewModel get() {
    // Each call constructs a new view model; the use case is whatever the provider returns at that
    // moment.
    return newInstance(licenseUseCaseProvider.get());
  }

  public static LicenseViewModel_Factory create(
      javax.inject.Provider<LicenseUseCase> licenseUseCaseProvider) {
    return new LicenseViewModel_Factory(Providers.asDaggerProvider(licenseUseCaseProvider));
  }

  public static LicenseViewModel_Factory create(
      Provider<LicenseUseCase> licenseUseCaseProvider) {
    return new LicenseViewModel_Factory(licenseUseCaseProvider);
  }

  // Static, so code that already holds a use case can build the view model without any provider.
  public static LicenseViewModel newInstance(LicenseUseCase licenseUseCase) {
    return new LicenseViewModel(licenseUseCase);
  }
}
