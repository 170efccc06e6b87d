package torlavo;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

// Registers OpenTelemetryModule as a Hilt module installed in SingletonComponent.
@AggregatedDeps(
    components = "dagger.hilt.components.SingletonComponent",
    modules = "com.alnolix.stampssdk.di.OpenTelemetryModule"
)
public class _com_alnolix_stampssdk_di_OpenTelemetryModule {
}
