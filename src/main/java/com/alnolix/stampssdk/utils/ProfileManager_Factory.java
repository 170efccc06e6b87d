/*
 * Builds ProfileManager objects from an Android Context. get reads the context from the stored
 * provider and passes it to newInstance. The annotations record the application-context qualifier
 * and the singleton scope for this binding.
 */
package com.alnolix.stampssdk.utils;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ProfileManager_Factory implements Factory<ProfileManager> {
  private final Provider<Context> contextProvider;

  public ProfileManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProfileManager get() {
    // A new ProfileManager is built on every call; keeping a single instance for the singleton
    // scope happens outside this factory.
    return newInstance(contextProvider.get());
  }

  public static ProfileManager_Factory create(javax.inject.Provider<Context> contextProvider) {
    return new ProfileManager_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static ProfileManager_Factory create(Provider<Context> contextProvider) {
    return new ProfileManager_Factory(contextProvider);
  }

  // Static, so a caller that already holds a Context can build a ProfileManager without a
  // provider.
  public static ProfileManager newInstance(Context context) {
    return new ProfileManager(context);
  }
}
