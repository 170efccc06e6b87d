package torlavo;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

// Registers LicenseViewModel's KeyModule as a Hilt module installed in ActivityRetainedComponent.
@AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityRetainedComponent",
    modules = "com.alnolix.stampssdk.ui.viewmodel.LicenseViewModel_HiltModules.KeyModule"
)
public class _com_alnolix_stampssdk_ui_viewmodel_LicenseViewModel_HiltModules_KeyModule {
}
