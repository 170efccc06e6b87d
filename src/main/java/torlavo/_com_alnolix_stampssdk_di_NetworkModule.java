package torlavo;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

// Registers NetworkModule as a Hilt module installed in SingletonComponent.
@AggregatedDeps(
    components = "dagger.hilt.components.SingletonComponent",
    modules = "com.alnolix.stampssdk.di.NetworkModule"
)
public class _com_alnolix_stampssdk_di_NetworkModule {
}
