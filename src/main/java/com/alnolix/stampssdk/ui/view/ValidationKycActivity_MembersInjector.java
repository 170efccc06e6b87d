/*
 * Fills the kycRepository field of a ValidationKycActivity. injectMembers pulls a value from the
 * stored provider and hands it to the static injectKycRepository, which assigns the field
 * directly.
 */
package com.alnolix.stampssdk.ui.view;

import com.alnolix.stampssdk.data.repository.KycRepository;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ValidationKycActivity_MembersInjector implements MembersInjector<ValidationKycActivity> {
  private final Provider<KycRepository> kycRepositoryProvider;

  public ValidationKycActivity_MembersInjector(Provider<KycRepository> kycRepositoryProvider) {
    this.kycRepositoryProvider = kycRepositoryProvider;
  }

  public static MembersInjector<ValidationKycActivity> create(
      Provider<KycRepository> kycRepositoryProvider) {
    return new ValidationKycActivity_MembersInjector(kycRepositoryProvider);
  }

  // Wraps a javax.inject provider as Dagger's Provider type, so both overloads produce the same
  // kind of injector.
  public static MembersInjector<ValidationKycActivity> create(
      javax.inject.Provider<KycRepository> kycRepositoryProvider) {
    return new ValidationKycActivity_MembersInjector(Providers.asDaggerProvider(kycRepositoryProvider));
  }

  @Override
  public void injectMembers(ValidationKycActivity instance) {
    // The provider is asked on every call, so whether activities share one repository depends on
    // how the binding is scoped, not on this class.
    injectKycRepository(instance, kycRepositoryProvider.get());
  }

  @InjectedFieldSignature("com.alnolix.stampssdk.ui.view.ValidationKycActivity.kycRepository")
  public static void injectKycRepository(ValidationKycActivity instance,
      KycRepository kycRepository) {
    instance.kycRepository = kycRepository;
  }
}
