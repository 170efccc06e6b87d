package torlavo;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

// Registers LicenseViewModel's BindsModule as a Hilt module installed in ViewModelComponent.
@AggregatedDeps(
    components = "dagger.hilt.android.components.ViewModelComponent",
    modules = "com.alnolix.stampssdk.ui.viewmodel.LicenseViewModel_HiltModules.BindsModule"
)
public class _com_alnolix_stampssdk_ui_viewmodel_LicenseViewModel_HiltModules_BindsModule {
}
