package torlavo;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

// Registers the ValidationLicenseActivity injector as an entry point of ActivityComponent.
@AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityComponent",
    entryPoints = "com.alnolix.stampssdk.ui.view.ValidationLicenseActivity_GeneratedInjector"
)
public class _com_alnolix_stampssdk_ui_view_ValidationLicenseActivity_GeneratedInjector {
}
