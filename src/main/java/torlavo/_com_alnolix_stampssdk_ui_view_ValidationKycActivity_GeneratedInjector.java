package torlavo;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

// Registers the ValidationKycActivity injector as an entry point of ActivityComponent.
@AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityComponent",
    entryPoints = "com.alnolix.stampssdk.ui.view.ValidationKycActivity_GeneratedInjector"
)
public class _com_alnolix_stampssdk_ui_view_ValidationKycActivity_GeneratedInjector {
}
