/*
 * Samples process memory, system memory, storage, battery and estimated CPU and thermal figures
 * into PerformanceSnapshot records, and turns them into log alerts, stress checks, recommendations
 * and a PerformanceSummary. One shared instance comes from getInstance. startMonitoring clears the
 * history and logs a baseline; then a single background thread appends a snapshot every five
 * seconds, keeping the newest twenty and logging alerts for each. stopMonitoring shuts that thread
 * down and reduces the retained history to averages, maxima and event counts. The on-demand checks
 * take fresh snapshots, and only getPerformanceRecommendations also reads the history.
 */
package com.alnolix.stampssdk.telemetry

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Performance Monitoring for STAMPS SDK
 * Tracks memory, CPU, and system performance
 */
class PerformanceMonitor private constructor(private val context: Context) {

    companion object {
        private const val TAG = "PerformanceMonitor"
        /**
         * Serves as both the initial delay and the period of the scheduled sampling; with the
         * twenty-snapshot cap it bounds the history to about 100 seconds.
         */
        private const val MONITORING_INTERVAL_MS = 5000L
        
        @Volatile
        private var INSTANCE: PerformanceMonitor? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second null check inside synchronized keeps two racing first callers from building
         * two monitors. Only the application context is stored, so contexts passed on later calls
         * are ignored and the instance keeps no reference to a short-lived Activity.
         */
        fun getInstance(context: Context): PerformanceMonitor {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PerformanceMonitor(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    /**
     * Created anew on each successful startMonitoring; stopMonitoring shuts it down but does not
     * clear the reference.
     */
    private var monitoringExecutor: ScheduledExecutorService? = null
    private val handler = Handler(Looper.getMainLooper())

    // Performance tracking state
    private var isMonitoring = false
    /**
     * Set on start and subtracted from the current time in generatePerformanceSummary;
     * stopMonitoring never resets it.
     */
    private var monitoringStartTime = 0L
    /**
     * Written by the monitoring thread and read by getPerformanceRecommendations and the summary;
     * ordered oldest first, with at most twenty entries.
     */
    private val performanceHistory = mutableListOf<PerformanceSnapshot>()

    /**
     * Detailed performance snapshot with multiple metrics
     */
    data class PerformanceSnapshot(
        val timestamp: Long,
        val memoryUsageMB: Float,
        val memoryAvailableMB: Float,
        val memoryPressure: String,           // low, medium, high, critical
        val cpuUsagePercent: Float,
        val diskUsagePercent: Float,
        val batteryLevel: Int,
        val thermalState: String,             // normal, warm, hot, unknown
        val frameRate: Float = 0f,
        val networkLatencyMs: Long = 0
    )

    /**
     * Performance statistics and analysis
     */
    data class PerformanceSummary(
        val avgMemoryUsageMB: Float = 0f,
        val maxMemoryUsageMB: Float = 0f,
        val avgCpuUsagePercent: Float = 0f,
        val maxCpuUsagePercent: Float = 0f,
        val memoryPressureEvents: Int = 0,
        val thermalEvents: Int = 0,
        val totalSnapshots: Int = 0,
        val monitoringDurationMs: Long = 0
    ) {
        // Widens the Float fields to Double and the Int counters to Long, so every value in the
        // map has one of two numeric types; monitoringDurationMs is already Long.
        fun toMap(): Map<String, Any> = mapOf(
            "avg_memory_mb" to avgMemoryUsageMB.toDouble(),
            "max_memory_mb" to maxMemoryUsageMB.toDouble(),
            "avg_cpu_percent" to avgCpuUsagePercent.toDouble(),
            "max_cpu_percent" to maxCpuUsagePercent.toDouble(),
            "memory_pressure_events" to memoryPressureEvents.toLong(),
            "thermal_events" to thermalEvents.toLong(),
            "total_snapshots" to totalSnapshots.toLong(),
            "monitoring_duration_ms" to monitoringDurationMs
        )
    }

    /**
     * Start performance monitoring for a session
     */
    fun startMonitoring(sessionId: String) {
        // A second start while running is ignored, so the existing history and executor are left
        // untouched and the new sessionId is never logged.
        if (isMonitoring) {
            Log.w(TAG, "Performance monitoring already active")
            return
        }

        isMonitoring = true
        monitoringStartTime = System.currentTimeMillis()
        // Clearing before scheduling means the summary reflects only this session's samples.
        synchronized(performanceHistory) { performanceHistory.clear() }

        // Capture baseline performance
        val baseline = capturePerformanceSnapshot()
        // The baseline is only logged and is not added to performanceHistory, so it never counts
        // toward the summary or the memory trend.
        Log.d(TAG, "📊 Performance baseline captured: memory=${baseline.memoryUsageMB}MB, cpu=${baseline.cpuUsagePercent}%")

        // Start periodic monitoring
        monitoringExecutor = Executors.newSingleThreadScheduledExecutor()
        // The first run comes one interval after start, so stopping within five seconds leaves an
        // empty history and returns a default summary with zero snapshots and zero duration.
        monitoringExecutor?.scheduleAtFixedRate({
            try {
                val snapshot = capturePerformanceSnapshot()
                // The history is read on other threads, always under its own lock.
                synchronized(performanceHistory) {
                    performanceHistory.add(snapshot)

                    // Keep only recent history (last 20 snapshots = ~100 seconds)
                    if (performanceHistory.size > 20) {
                        // Dropping the oldest entry holds the list at twenty; for example, the 21st
                        // sample at about 105 seconds evicts the one taken at about 5 seconds.
                        performanceHistory.removeAt(0)
                    }
                }

                // Check for performance alerts
                checkPerformanceAlerts(snapshot)
                
            } catch (e: Exception) {
                // Catching here matters because an exception escaping a scheduleAtFixedRate task
                // cancels all of its later runs.
                Log.e(TAG, "Error during performance monitoring: ${e.message}", e)
            }
        }, MONITORING_INTERVAL_MS, MONITORING_INTERVAL_MS, TimeUnit.MILLISECONDS)

        Log.d(TAG, "📊 Performance monitoring started for session: $sessionId")
    }

    /**
     * Stop performance monitoring and get summary
     */
    fun stopMonitoring(): PerformanceSummary {
        isMonitoring = false
        // Under the executor's default policy, shutdown stops further periodic runs; it does not
        // wait for a sample already in progress.
        monitoringExecutor?.shutdown()
        
        // Built from whatever history remains, so calling stop without a prior start returns
        // either the defaults or the previous session's figures.
        val summary = synchronized(performanceHistory) { generatePerformanceSummary() }
        Log.d(TAG, "📊 Performance monitoring stopped. Summary: avgMemory=${summary.avgMemoryUsageMB}MB, maxMemory=${summary.maxMemoryUsageMB}MB")
        
        return summary
    }

    /**
     * Capture current performance snapshot
     */
    fun capturePerformanceSnapshot(): PerformanceSnapshot {
        val runtime = Runtime.getRuntime()
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)

        // Memory metrics
        val usedMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024f * 1024f)
        // Used memory is the Java heap currently claimed by this process, while availMem is free
        // memory for the whole device, so the two figures have different scopes.
        val availableMemoryMB = memInfo.availMem / (1024f * 1024f)
        
        // Thresholds use the heap ceiling in whole megabytes: with a 256 MB maxMemory, more than
        // 204.8 MB used is high and more than 153.6 MB is medium. The system lowMemory flag
        // overrides both.
        val memoryPressure = when {
            memInfo.lowMemory -> "critical"
            usedMemoryMB > (runtime.maxMemory() / (1024 * 1024) * 0.8) -> "high"
            usedMemoryMB > (runtime.maxMemory() / (1024 * 1024) * 0.6) -> "medium"
            else -> "low"
        }

        // CPU usage (simplified estimation)
        val cpuUsage = estimateCpuUsage()

        // Disk usage
        val diskUsage = getStorageInfo().first

        // Battery level
        val batteryLevel = getBatteryLevel()

        // Thermal state
        val thermalState = getThermalState(cpuUsage)

        // Every snapshot built here leaves frameRate and networkLatencyMs at their defaults of
        // zero.
        return PerformanceSnapshot(
            timestamp = System.currentTimeMillis(),
            memoryUsageMB = usedMemoryMB,
            memoryAvailableMB = availableMemoryMB,
            memoryPressure = memoryPressure,
            cpuUsagePercent = cpuUsage,
            diskUsagePercent = diskUsage,
            batteryLevel = batteryLevel,
            thermalState = thermalState
        )
    }

    /**
     * Track performance impact of specific operations
     */
    fun trackOperationPerformance(operationName: String, expectedDurationMs: Long = 0, action: () -> Unit): Long {
        // Uses wall-clock time, so a clock change during the action can skew the duration.
        val startTime = System.currentTimeMillis()
        val duration: Long
        
        try {
            // Execute the operation
            action()
        } finally {
            // Computed in finally, so the duration is logged even when the action throws; the
            // exception then goes on to the caller.
            val endTime = System.currentTimeMillis()
            duration = endTime - startTime
            
            // Log performance impact
            if (expectedDurationMs > 0 && duration > expectedDurationMs * 1.5) {
                // A warning needs more than 50 percent over the estimate. With expectedDurationMs
                // 200, a 290 ms run logs at debug and a 350 ms run warns; the default of 0 never
                // warns.
                Log.w(TAG, "⚠️ Operation $operationName took ${duration}ms (expected ${expectedDurationMs}ms)")
            } else {
                Log.d(TAG, "⚡ Operation $operationName completed in ${duration}ms")
            }
        }
        return duration
    }

    /**
     * Track memory allocation in specific code blocks
     */
    fun trackMemoryAllocation(componentName: String, action: () -> Unit): Float {
        // Reads only the native heap, so allocations on the Java heap do not appear in the result.
        val beforeMemory = Debug.getNativeHeapAllocatedSize() / (1024f * 1024f)
        
        // If the action throws, the exception propagates and nothing is measured or logged.
        action()
        
        val afterMemory = Debug.getNativeHeapAllocatedSize() / (1024f * 1024f)
        // Can be negative when the block frees more native memory than it allocates; such values
        // take the debug branch.
        val memoryAllocated = afterMemory - beforeMemory
        
        if (memoryAllocated > 50f) { // Alert if more than 50MB allocated
            Log.w(TAG, "🧠 High memory allocation in $componentName: ${memoryAllocated}MB")
        } else {
            Log.d(TAG, "🧠 Memory allocation in $componentName: ${memoryAllocated}MB")
        }
        
        return memoryAllocated
    }

    /**
     * Check if the device is under stress and might impact SDK performance
     */
    fun isUnderPerformanceStress(): Boolean {
        // Takes a fresh snapshot on every call, whether or not monitoring is running.
        val snapshot = capturePerformanceSnapshot()
        
        // Battery stress needs a level below 15, while recommendations trigger below 20, so a
        // battery at 17 percent yields a recommendation without counting as stress.
        return snapshot.memoryPressure in listOf("high", "critical") ||
               snapshot.cpuUsagePercent > 80f ||
               snapshot.batteryLevel < 15 ||
               snapshot.thermalState in listOf("hot", "critical")
    }

    /**
     * Get performance recommendations based on current state
     */
    fun getPerformanceRecommendations(): List<String> {
        val snapshot = capturePerformanceSnapshot()
        val recommendations = mutableListOf<String>()
        
        if (snapshot.memoryPressure in listOf("high", "critical")) {
            recommendations.add("Reduce memory usage - close background processes")
        }
        
        if (snapshot.cpuUsagePercent > 80f) {
            recommendations.add("High CPU usage detected - consider reducing frame rate")
        }
        
        if (snapshot.batteryLevel < 20) {
            recommendations.add("Low battery - enable power saving mode")
        }
        
        if (snapshot.thermalState in listOf("hot", "critical")) {
            recommendations.add("Device overheating - reduce processing intensity")
        }
        
        // Memory trend analysis
        // Taken under the history's lock in one step, so a clear between a size check and the read
        // can't leave fewer than three samples.
        val recentSamples = synchronized(performanceHistory) { performanceHistory.takeLast(3) }
        if (recentSamples.size >= 3) {
            // Compares the last three recorded samples. Strictly rising values such as 40, 42, 45
            // MB add the note; 40, 45, 44 or any pair of equal neighbours do not.
            val memoryTrend = recentSamples.map { it.memoryUsageMB }
            val increasing = memoryTrend.zipWithNext().all { (a, b) -> b > a }
            if (increasing) {
                recommendations.add("Memory usage increasing - possible memory leak")
            }
        }
        
        return recommendations
    }

    /**
     * Derives a CPU figure from memory state alone: 85 when the system reports low memory, 65 when
     * free memory is under twice the system's low-memory threshold, and 25 otherwise.
     */
    private fun estimateCpuUsage(): Float {
        // Simplified CPU usage estimation
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)
        
        // Rough estimation based on memory pressure
        return when {
            memInfo.lowMemory -> 85f
            // For example, with a 200 MB threshold, 350 MB available gives 65.
            memInfo.availMem < memInfo.threshold * 2 -> 65f
            else -> 25f // Base usage
        }
    }

    /**
     * Returns the used percentage and the free gigabytes of the volume holding the app's files
     * directory; capturePerformanceSnapshot keeps only the percentage.
     */
    private fun getStorageInfo(): Pair<Float, Float> {
        return try {
            val file = context.filesDir
            val totalSpace = file.totalSpace / (1024f * 1024f * 1024f) // GB
            val freeSpace = file.freeSpace / (1024f * 1024f * 1024f) // GB
            // For a 64 GB volume with 16 GB free, this gives 75 percent.
            val usagePercent = ((totalSpace - freeSpace) / totalSpace) * 100
            Pair(usagePercent, freeSpace)
        } catch (e: Exception) {
            // Any failure reports 0 percent used and 0 GB free.
            Pair(0f, 0f)
        }
    }

    private fun getBatteryLevel(): Int {
        return try {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (e: Exception) {
            // Falling back to 100 keeps battery-based alerts, stress and recommendations from
            // firing when the level cannot be read.
            100
        }
    }

    /**
     * Depends only on the CPU estimate passed in: above 90 is hot, above 70 is warm, and anything
     * else is normal. From estimateCpuUsage, 85 gives warm, and 65 or 25 give normal.
     */
    private fun getThermalState(cpuUsage: Float): String {
        return try {
            // Simplified thermal state estimation from the CPU estimate
            when {
                cpuUsage > 90f -> "hot"
                cpuUsage > 70f -> "warm"
                else -> "normal"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Only logs; thermal state is not checked here, and nothing is recorded or returned.
     */
    private fun checkPerformanceAlerts(snapshot: PerformanceSnapshot) {
        if (snapshot.memoryPressure in listOf("high", "critical")) {
            Log.w(TAG, "⚠️ High memory pressure: ${snapshot.memoryUsageMB}MB (${snapshot.memoryPressure})")
        }
        
        if (snapshot.cpuUsagePercent > 80f) {
            Log.w(TAG, "⚠️ High CPU usage: ${snapshot.cpuUsagePercent}%")
        }
        
        if (snapshot.batteryLevel < 15) {
            Log.w(TAG, "⚠️ Low battery: ${snapshot.batteryLevel}%")
        }
    }

    /**
     * Averages and maxima cover only the retained snapshots, at most the last twenty, while the
     * duration runs from the last start.
     */
    private fun generatePerformanceSummary(): PerformanceSummary {
        if (performanceHistory.isEmpty()) {
            return PerformanceSummary()
        }

        // average() on a List<Float> returns a Double, which is narrowed back to Float; memory
        // values of 100, 110 and 120 MB average to 110.
        val avgMemory = performanceHistory.map { it.memoryUsageMB }.average().toFloat()
        val maxMemory = performanceHistory.maxOf { it.memoryUsageMB }
        val avgCpu = performanceHistory.map { it.cpuUsagePercent }.average().toFloat()
        val maxCpu = performanceHistory.maxOf { it.cpuUsagePercent }
        
        // Counts samples, not distinct episodes, so three consecutive high-pressure samples count
        // as three events.
        val memoryPressureEvents = performanceHistory.count { it.memoryPressure in listOf("high", "critical") }
        val thermalEvents = performanceHistory.count { it.thermalState in listOf("hot", "critical") }

        return PerformanceSummary(
            avgMemoryUsageMB = avgMemory,
            maxMemoryUsageMB = maxMemory,
            avgCpuUsagePercent = avgCpu,
            maxCpuUsagePercent = maxCpu,
            memoryPressureEvents = memoryPressureEvents,
            thermalEvents = thermalEvents,
            totalSnapshots = performanceHistory.size,
            monitoringDurationMs = System.currentTimeMillis() - monitoringStartTime
        )
    }
}
