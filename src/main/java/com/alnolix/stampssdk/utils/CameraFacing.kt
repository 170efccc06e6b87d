/*
 * Names which camera lens to use for capture: rear or front.
 */
package com.alnolix.stampssdk.utils

enum class CameraFacing {
    BACK,
    FRONT
}
