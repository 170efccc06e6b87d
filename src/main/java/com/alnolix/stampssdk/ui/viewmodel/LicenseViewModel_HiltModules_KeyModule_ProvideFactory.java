/*
 * Supplies KeyModule's boolean key-set entry for LicenseViewModel. get and the static provide both
 * forward to KeyModule.provide, and one stateless instance serves every caller.
 */
package com.alnolix.stampssdk.ui.viewmodel;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata("dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class LicenseViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LicenseViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Always returns the same shared instance, because the factory holds no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LicenseViewModel_HiltModules.KeyModule.provide();
  }

  // The holder class delays creating the instance until create first touches it, and class
  // initialization guarantees that happens only once.
  private static final class InstanceHolder {
    static final LicenseViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LicenseViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
