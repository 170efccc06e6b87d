/*
 * Declares the Hilt entry point in the activity component through which a
 * ValidationLicenseActivity has its injected fields filled; the component supplies the
 * implementation.
 */
package com.alnolix.stampssdk.ui.view;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = ValidationLicenseActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface ValidationLicenseActivity_GeneratedInjector {
  void injectValidationLicenseActivity(ValidationLicenseActivity validationLicenseActivity);
}
