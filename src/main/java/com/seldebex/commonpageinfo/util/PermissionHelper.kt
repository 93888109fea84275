/*
 * Wraps Android runtime permission requests for a page that must be an Activity or a support
 * Fragment. A subclass calls requestPermission, which checks each permission and either reports
 * success at once or starts a system request or rationale dialog. The page forwards its result
 * callback to onRequestPermissionsResult, which checks again without asking, then reports grant or
 * denial. A permission counts as granted only if both the runtime check and its app-op check pass.
 * The default denial and rationale handlers share one dialog that lists the permissions and links
 * to the app's settings page.
 */
package com.seldebex.commonpageinfo.util

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.widget.Toast

/**
 * @describe 封装Android 6.0+权限请求功能
 */
abstract class PermissionHelper: PermissionCallback {
    /**
     * Set to true before every check; checkPermission clears it at the first permission that is
     * not fully allowed.
     */
    private var allGranted: Boolean = false
    /**
     * lateinit, like mPage: showRationaleDialog reads both, so requestPermission must run before
     * any dialog or result handling.
     */
    private lateinit var mPermissions: Array<String>
    private lateinit var mPage: Any// 只能是Activity或者Fragment
    /**
     * Kept so that results carrying other request codes are ignored.
     */
    private var requestCode: Int = 0

    /* 动态申请权限
    *  仅支持Activity和Fragment中使用，不支持Dialog和PopupWindow。
    *  page 申请权限的页面对象。目前仅支持Activity和Fragment
    *  permissions 权限列表
    * */
    open fun requestPermission(page: Any, permissions: Array<String>, requestCode: Int) {
        allGranted = true
        this.requestCode = requestCode
        this.mPage = page
        this.mPermissions = permissions
        // When nothing is missing, the grant callback runs synchronously here; otherwise the
        // outcome arrives later through onRequestPermissionsResult or the rationale dialog.
        checkPermission(permissions, requestCode)
        if (allGranted) {
            onPermissionGranted()
        }
    }

    /* 供onRequestPermissionsResult方法内调用 */
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            allGranted = true
            // requestAllowed = false only re-reads the current state and never prompts again, so a
            // denial cannot start another request; grantResults itself is not read.
            checkPermission(permissions, requestCode, false)
            if (allGranted) {
                onPermissionGranted()
            } else {
                onPermissionDenied()
            }
        }
    }

    /*  权限拒绝 */
    open fun onPermissionDenied() {
        // Default denial handling is the settings dialog; subclasses may override it.
        showRationaleDialog()
    }

    /* 权限再次请求告知  */
    open fun onShowRationale() {
        showRationaleDialog()
    }

    /*  提示用户设置权限 */
    fun showRationaleDialog() {
        // If the page is neither an Activity nor a Fragment, context stays null and no dialog is
        // shown.
        var context: Context? = null
        if (mPage is Activity) {
            context = mPage as Activity
        } else if (mPage is Fragment) {
            context = (mPage as Fragment).context
        }
        context?.let {
            val stringBuilder = StringBuilder()
            var permissionContent = "该操作需要您授予"
            // Example: [CAMERA, ACCESS_FINE_LOCATION] builds "使用摄像头/获取定位/". Coarse and fine
            // location each append the same label, as do read and write storage, so requesting
            // both repeats it. Unlisted permissions add nothing.
            for (p in mPermissions) {
                when {
                    p.equals(Manifest.permission.ACCESS_COARSE_LOCATION) -> {
                        stringBuilder.append("获取定位/")
                    }
                    p.equals(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                        stringBuilder.append("获取定位/")
                    }
                    p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                        stringBuilder.append("SD卡文件读写/")
                    }
                    p.equals(Manifest.permission.CAMERA) -> {
                        stringBuilder.append("使用摄像头/")
                    }
                    p.equals(Manifest.permission.READ_PHONE_STATE) -> {
                        stringBuilder.append("读取手机状态/")
                    }
                    p.equals(Manifest.permission.READ_EXTERNAL_STORAGE) -> {
                        stringBuilder.append("SD卡文件读写/")
                    }
                    else -> {
                        stringBuilder.append("")
                    }
                }
            }
            // trimEnd drops the trailing slash, so the example becomes "使用摄像头/获取定位"; with no
            // listed permissions nothing is added.
            permissionContent += stringBuilder.trimEnd('/')
            permissionContent += "等权限，点击“去授权”进行权限设置"
            AlertDialog.Builder(it)
                    .setTitle("授权提示")
                    .setMessage(permissionContent)
                    .setOnDismissListener(object : DialogInterface.OnDismissListener {
                        // AlertDialog buttons dismiss the dialog on click, so either choice
                        // finishes an Activity page, including after opening settings; a Fragment
                        // page stays open.
                        override fun onDismiss(dialog: DialogInterface?) {
                            val page = mPage
                            if (page is Activity) {
                                page.finish()
                            }
                        }
                    })
                    .setNegativeButton("狠心拒绝", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    })
                    .setPositiveButton("去授权", DialogInterface.OnClickListener { _, _ ->
                        // 跳转到应用详情页，由用户手动开启权限
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // The package URI selects this app's details screen in system settings.
                        intent.data = Uri.fromParts("package", it.packageName, null)
                        it.startActivity(intent)
                    })
                    .create()
                    .show()
        }
    }

    /**
     * 缺失的权限
     */
    private fun checkPermission(permissions: Array<out String>, requestCode: Int, requestAllowed: Boolean = true) {
        // Only the first permission that is not allowed triggers a prompt, and the loop stops
        // there; the request then covers the whole array, not just that permission.
        if (mPage is Activity) {
            val activity: Activity = mPage as Activity
            for (permission in permissions) {
                // Short-circuit: the app-op check runs only after the runtime permission is
                // already granted.
                if ((ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) && isPermissionAllowed(activity, permission)) {
                    continue
                }
                if (requestAllowed) {
                    // If the system reports that a rationale should be shown, the dialog is shown
                    // instead of the system prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        onShowRationale()
                    } else {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode)
                    }
                }
                allGranted = false
                break
            }
        } else if (mPage is Fragment) {
            // Same logic as the Activity branch, using the Fragment's own request and rationale
            // calls.
            val fragment: Fragment = mPage as Fragment
            for (permission in permissions) {
                if ((ContextCompat.checkSelfPermission(fragment.context!!, permission) == PackageManager.PERMISSION_GRANTED) && isPermissionAllowed(fragment, permission)) {
                    continue
                }
                if (requestAllowed) {
                    if (fragment.shouldShowRequestPermissionRationale(permission)) {
                        onShowRationale()
                    } else {
                        fragment.requestPermissions(permissions, requestCode)
                    }
                }
                allGranted = false
                break
            }
        }
    }

    /* 核查应用是否关闭相应权限 */
    private fun isPermissionAllowed(obj: Any, permission: String): Boolean {
        // Below API 23, app ops are not checked and the permission counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            var context: Context? = null
            if (obj is Activity) {
                context = obj
            } else if (obj is Fragment) {
                context = obj.context
            }
            // Without a context, the permission is treated as not allowed.
            if (context == null) {
                return false
            }
            val appOpsMgr = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode: Int
            when (permission) {
                Manifest.permission.ACCESS_FINE_LOCATION -> {
                    mode = appOpsMgr.checkOp(AppOpsManager.OPSTR_FINE_LOCATION, android.os.Process.myUid(), context.packageName)
                }
                Manifest.permission.ACCESS_COARSE_LOCATION -> {
                    mode = appOpsMgr.checkOp(AppOpsManager.OPSTR_COARSE_LOCATION, android.os.Process.myUid(), context.packageName)
                }
                Manifest.permission.READ_PHONE_STATE -> {
                    mode = appOpsMgr.checkOp(AppOpsManager.OPSTR_READ_PHONE_STATE, android.os.Process.myUid(), context.packageName)
                }
                Manifest.permission.READ_EXTERNAL_STORAGE -> {
                    mode = appOpsMgr.checkOp(AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE, android.os.Process.myUid(), context.packageName)
                }
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                    mode = appOpsMgr.checkOp(AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE, android.os.Process.myUid(), context.packageName)
                }
                Manifest.permission.CAMERA -> {
                    mode = appOpsMgr.checkOp(AppOpsManager.OPSTR_CAMERA, android.os.Process.myUid(), context.packageName)
                }
                else -> {
                    mode = appOpsMgr.checkOp(AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE, android.os.Process.myUid(), context.packageName)
                }
            }
            // Only MODE_IGNORED counts as blocked; any other mode passes. Each blocked check shows
            // its own toast.
            if (mode == AppOpsManager.MODE_IGNORED) {
                Toast.makeText(context, "权限已被拒绝", Toast.LENGTH_LONG).show()
                return false
            }
        }
        return true
    }
}
