/*
 * Declares the Hilt entry point in the activity component that performs field injection for
 * ValidationKycActivity; the component supplies the implementation of injectValidationKycActivity.
 */
package com.alnolix.stampssdk.ui.view;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = ValidationKycActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface ValidationKycActivity_GeneratedInjector {
  void injectValidationKycActivity(ValidationKycActivity validationKycActivity);
}
