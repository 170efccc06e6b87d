package torlavo;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

// Registers the StampsActivity injector as an entry point of ActivityComponent.
@AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityComponent",
    entryPoints = "com.alnolix.stampssdk.sdk.StampsActivity_GeneratedInjector"
)
public class _com_alnolix_stampssdk_sdk_StampsActivity_GeneratedInjector {
}
