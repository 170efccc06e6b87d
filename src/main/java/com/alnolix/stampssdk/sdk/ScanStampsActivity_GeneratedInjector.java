/*
 * Hilt entry point in ActivityComponent that the component implements to inject
 * ScanStampsActivity. The real field assignment is delegated to
 * ScanStampsActivity_MembersInjector.
 */
package com.alnolix.stampssdk.sdk;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = ScanStampsActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface ScanStampsActivity_GeneratedInjector {
  void injectScanStampsActivity(ScanStampsActivity scanStampsActivity);
}
