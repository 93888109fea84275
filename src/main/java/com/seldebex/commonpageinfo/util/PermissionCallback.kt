/*
 * Declares the single hook that a permission request reports success through.
 */
package com.seldebex.commonpageinfo.util

/**
 * Told by PermissionHelper once every requested permission is held.
 */
interface PermissionCallback {
    fun onPermissionGranted()
}
