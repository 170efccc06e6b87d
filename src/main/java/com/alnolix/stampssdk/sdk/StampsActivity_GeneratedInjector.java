/*
 * Hilt entry point in ActivityComponent. The component implements it so StampsActivity's injected
 * members are filled when the activity is set up.
 */
package com.alnolix.stampssdk.sdk;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = StampsActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface StampsActivity_GeneratedInjector {
  void injectStampsActivity(StampsActivity stampsActivity);
}
