/*
 * Fills the injected fields of ScanStampsActivity, here only apiService, with a StampsApiService
 * taken from a provider. The activity component calls injectMembers once the activity exists. The
 * static injectApiService lets the same assignment be done without a provider.
 */
package com.alnolix.stampssdk.sdk;

import com.alnolix.stampssdk.data.network.StampsApiService;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
public final class ScanStampsActivity_MembersInjector implements MembersInjector<ScanStampsActivity> {
  private final Provider<StampsApiService> apiServiceProvider;

  public ScanStampsActivity_MembersInjector(Provider<StampsApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<ScanStampsActivity> create(
      Provider<StampsApiService> apiServiceProvider) {
    return new ScanStampsActivity_MembersInjector(apiServiceProvider);
  }

  public static MembersInjector<ScanStampsActivity> create(
      javax.inject.Provider<StampsApiService> apiServiceProvider) {
    return new ScanStampsActivity_MembersInjector(Providers.asDaggerProvider(apiServiceProvider));
  }

  @Override
  public void injectMembers(ScanStampsActivity instance) {
    // Takes a service from the provider at injection time. A scoped binding returns the shared
    // instance; an unscoped one builds a new service.
    injectApiService(instance, apiServiceProvider.get());
  }

  @InjectedFieldSignature("com.alnolix.stampssdk.sdk.ScanStampsActivity.apiService")
  public static void injectApiService(ScanStampsActivity instance, StampsApiService apiService) {
    // Writes the field directly, so apiService must stay visible to this package and must not be
    // private.
    instance.apiService = apiService;
  }
}
