/*
 * Supplies the OpenTelemetrySdk instance by passing the Application and ProfileManager to
 * OpenTelemetryModule.INSTANCE.provideOpenTelemetrySdk. Singleton scope is recorded as metadata,
 * so the component that wraps this factory keeps one SDK. Each direct get call runs the module
 * method again, which can set up a second SDK if the factory is used without that wrapper.
 */
package com.alnolix.stampssdk.di;

import android.app.Application;

import com.alnolix.stampssdk.utils.ProfileManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import io.opentelemetry.sdk.OpenTelemetrySdk;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OpenTelemetryModule_ProvideOpenTelemetrySdkFactory implements Factory<OpenTelemetrySdk> {
  private final Provider<Application> applicationProvider;

  private final Provider<ProfileManager> profileManagerProvider;

  public OpenTelemetryModule_ProvideOpenTelemetrySdkFactory(
      Provider<Application> applicationProvider,
      Provider<ProfileManager> profileManagerProvider) {
    this.applicationProvider = applicationProvider;
    this.profileManagerProvider = profileManagerProvider;
  }

  @Override
  public OpenTelemetrySdk get() {
    // The Application comes from the component, so the SDK is tied to the app's lifetime and not
    // to any one activity.
    return provideOpenTelemetrySdk(applicationProvider.get(), profileManagerProvider.get());
  }

  public static OpenTelemetryModule_ProvideOpenTelemetrySdkFactory create(
      javax.inject.Provider<Application> applicationProvider,
      javax.inject.Provider<ProfileManager> profileManagerProvider) {
    return new OpenTelemetryModule_ProvideOpenTelemetrySdkFactory(Providers.asDaggerProvider(applicationProvider), Providers.asDaggerProvider(profileManagerProvider));
  }

  public static OpenTelemetryModule_ProvideOpenTelemetrySdkFactory create(
      Provider<Application> applicationProvider,
      Provider<ProfileManager> profileManagerProvider) {
    return new OpenTelemetryModule_ProvideOpenTelemetrySdkFactory(applicationProvider, profileManagerProvider);
  }

  public static OpenTelemetrySdk provideOpenTelemetrySdk(Application application,
      ProfileManager profileManager) {
    // checkNotNullFromProvides rejects a null SDK with NullPointerException, because the binding
    // is not nullable.
    return Preconditions.checkNotNullFromProvides(OpenTelemetryModule.INSTANCE.provideOpenTelemetrySdk(application, profileManager));
  }
}
