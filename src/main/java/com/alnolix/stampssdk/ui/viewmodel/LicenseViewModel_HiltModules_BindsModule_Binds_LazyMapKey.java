/*
 * Holds the LicenseViewModel class name as text for the lazy class key of BindsModule's map
 * binding, so the class need not be loaded to build the key.
 */
package com.alnolix.stampssdk.ui.viewmodel;

import dagger.internal.DaggerGenerated;
import dagger.internal.IdentifierNameString;
import dagger.internal.KeepFieldType;

/**
 * Holds the string key for a {@link dagger.multibindings.LazyClassKey}.
 *
 * @hide
 */
@IdentifierNameString
@DaggerGenerated
public final class LicenseViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Field of type LicenseViewModel, kept so that Gradle incremental annotation processing
   * works correctly.
   */
  @SuppressWarnings("unused")
  @KeepFieldType
  static LicenseViewModel keepFieldType;

  /**
   * Must equal the class's fully qualified name, or the map key will not match.
   */
  public static String lazyClassKeyName = "com.alnolix.stampssdk.ui.viewmodel.LicenseViewModel";
}
