/*
 * Holds the LicenseViewModel class name as text for the lazy class key of KeyModule's key-set
 * entry, so the key can be built without loading the class.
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
public final class LicenseViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Field of type LicenseViewModel, kept so that Gradle incremental annotation processing
   * works correctly.
   */
  @SuppressWarnings("unused")
  @KeepFieldType
  static LicenseViewModel keepFieldType;

  /**
   * Must equal the class's fully qualified name, matching the key used by BindsModule.
   */
  public static String lazyClassKeyName = "com.alnolix.stampssdk.ui.viewmodel.LicenseViewModel";
}
