package torlavo;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

// Registers the PreviewValidationActivity injector as an entry point of ActivityComponent.
@AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityComponent",
    entryPoints = "com.alnolix.stampssdk.sdk.PreviewValidationActivity_GeneratedInjector"
)
public class _com_alnolix_stampssdk_sdk_PreviewValidationActivity_GeneratedInjector {
}
