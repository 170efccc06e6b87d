/*
 * Entry point that Hilt installs in ActivityComponent. The component implements it, and calls it
 * during activity setup to fill PreviewValidationActivity's injected members.
 */
package com.alnolix.stampssdk.sdk;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = PreviewValidationActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface PreviewValidationActivity_GeneratedInjector {
  void injectPreviewValidationActivity(PreviewValidationActivity previewValidationActivity);
}
