/*
 * Resolves the device position as a latitude/longitude pair, or null when it cannot.
 * getCurrentLocation first checks that the fine or coarse location permission is held. It then
 * asks the fused provider for a fresh high-accuracy fix, bounded by a ten-second timeout, and only
 * if that yields nothing does it read the provider's cached last location. Each Play Services Task
 * callback is turned into a suspending call by resuming a cancellable continuation once, with null
 * standing for any failure. getFallbackLocation is separate and fixed, and callers decide when to
 * use it.
 */
package com.alnolix.stampssdk.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object LocationUtils {
    /**
     * Never throws to the caller: missing permission, a null cached location, a failed task, a
     * SecurityException and any other Exception all end in null, so callers must handle that case.
     */
    suspend fun getCurrentLocation(context: Context): Pair<Double, Double>? {
        return try {
            // Either permission is enough, so a coarse-only grant still proceeds and may yield a
            // less precise fix.
            if (!hasLocationPermissions(context)) {
                Log.w("LocationUtils", "Location permissions not granted")
                return null
            }
            
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            
            // Intenta obtener la ubicación con precisión alta primero
            val highAccuracyLocation = getCurrentLocationWithHighAccuracy(fusedLocationClient)
            // Null here covers three cases alike: the ten-second timeout expired, the task failed,
            // or it succeeded with no location.
            if (highAccuracyLocation != null) {
                Log.d("LocationUtils", "\u2705 High accuracy location: ${highAccuracyLocation.latitude}, ${highAccuracyLocation.longitude} (accuracy: ${highAccuracyLocation.accuracy}m)")
                return Pair(highAccuracyLocation.latitude, highAccuracyLocation.longitude)
            }
            
            // Fallback a lastLocation si getCurrentLocation falla
            Log.w("LocationUtils", "\u26a0\ufe0f High accuracy failed, using last known location")
            // Suspends until one of the listeners below resumes it, yielding the cached pair or
            // null.
            suspendCancellableCoroutine { continuation ->
                try {
                    fusedLocationClient.lastLocation
                        .addOnSuccessListener { location ->
                            if (location != null) {
                                Log.d("LocationUtils", "Last location: ${location.latitude}, ${location.longitude}")
                                continuation.resume(Pair(location.latitude, location.longitude))
                            } else {
                                Log.w("LocationUtils", "Location is null")
                                continuation.resume(null)
                            }
                        }
                        .addOnFailureListener { exception ->
                            Log.e("LocationUtils", "Failed to get location: ${exception.message}")
                            continuation.resume(null)
                        }
                } catch (e: SecurityException) {
                    Log.e("LocationUtils", "Security exception getting location: ${e.message}")
                    continuation.resume(null)
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // The caller was cancelled: cancellation goes on up instead of becoming a null result.
            throw e
        } catch (e: Exception) {
            Log.e("LocationUtils", "Error getting location: ${e.message}")
            null
        }
    }
    
    private suspend fun getCurrentLocationWithHighAccuracy(fusedLocationClient: FusedLocationProviderClient): Location? {
        // The timeout is 10000 milliseconds, or ten seconds; on expiry the block's result becomes
        // null, which the caller treats as the signal to fall back.
        return withTimeoutOrNull(10000) {
            suspendCancellableCoroutine { continuation ->
                try {
                    val priority = Priority.PRIORITY_HIGH_ACCURACY
                    val cancellationTokenSource = null // Puede usar CancellationTokenSource si es necesario
                    
                    // The success listener can receive a null Location when no fix is available,
                    // and it is passed on unchanged.
                    fusedLocationClient.getCurrentLocation(priority, cancellationTokenSource)
                        .addOnSuccessListener { location ->
                            continuation.resume(location)
                        }
                        .addOnFailureListener { exception ->
                            Log.e("LocationUtils", "getCurrentLocation failed: ${exception.message}")
                            continuation.resume(null)
                        }
                } catch (e: SecurityException) {
                    Log.e("LocationUtils", "Security exception: ${e.message}")
                    continuation.resume(null)
                }
            }
        }
    }
    
    /**
     * True if either the fine or the coarse location permission is granted; this only checks and
     * never requests a permission.
     */
    private fun hasLocationPermissions(context: Context): Boolean {
        return ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
        ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Returns a constant pair without touching the device or permissions; getCurrentLocation never
     * returns it by itself.
     */
    fun getFallbackLocation(): Pair<Double, Double> {
        // Return Mexico City coordinates as fallback
        return Pair(19.4326, -99.1332)
    }
}
