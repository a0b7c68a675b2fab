/*
 * Requests one runtime permission and reports the outcome once through result. request checks the
 * API level and the current grant, and may first show a NoticeDialog with permissionReason.
 * internalRequest then attaches a UPermissionFragment that carries onPermissionResult in its
 * arguments. From there, onPermissionResult handles the system answer and the fragment's
 * activity-result listener re-checks after a settings visit. Every path ends in callback, which
 * detaches the fragment and invokes result.
 */
package com.dh.usdk.support.upermission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

//全局requestCode
var globalRequestCode = 100

 /**
  * Each read yields the current time in milliseconds, so instances created within the same
  * millisecond get the same tag.
  */
 val globalFragmentTag: String
    get() = System.currentTimeMillis().toString()

/**
 * Flags live in a private preferences file named after the package; an absent key yields default.
 */
fun getBool(context: Context, key: String, default: Boolean): Boolean =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getBoolean(key, default)

fun saveBool(context: Context, key: String, value: Boolean) =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()

class UPermission {
    /**
     * fragment tag字段
     */
    private var fragmentTag: String = globalFragmentTag
    /**
     * 请求码
     */
    private var request: Int
    /**
     * fragment
     */
    var fragment: UPermissionFragment? = null
    /**
     * activity
     */
    private var activity: Activity? = null
    /**
     * 请求权限说明标题
     */
    var title: String? = null
    /**
     * 请求权限说明内容（文本）
     */
    var msg: String? = null
    /**
     * 请求权限说明确定按钮（文本）
     */
    var ensureText: String? = null
    /**
     * 请求权限说明取消按钮（文本）
     */
    var cancelText: String? = null
    /**
     * 请求权限说明
     */
    var permissionReason: PermissionReason? = null
    /**
     * 请求权限结果回调
     */
    var result: (Boolean) -> Unit = {}
    /**
     * fragment权限结果接收器
     */
    private val onPermissionResult: (Int, Array<String>, IntArray) -> Unit = { requestCode, permissions, grantResults ->
        if (requestCode == request){
            // Only one permission is ever requested, so the first entry decides the outcome.
            if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback(true)
            }else if (VERSION.SDK_INT >= VERSION_CODES.M){
                // An empty permissions array carries no permission to inspect, so it counts as a
                // denial.
                if (permissions.isEmpty()){
                    callback(false)
                }else if (fragment!!.shouldShowRequestPermissionRationale(permissions[0])){
                    callback(false)
                }else{
                    // 第一次被拒绝且不再提示时只做记录，之后再出现时弹出说明
                    var isAccess = getBool(activity!!, LOCAL_UPERMISSION_KEY,false)
                    // The flag uses one key shared by every permission. The first permanent
                    // refusal only records it, and any later one shows the settings dialog, with
                    // missing texts becoming empty strings.
                    if (isAccess){
                        NoticeDialog(title?:"", msg?:"", ensureText?:"",cancelText?:"",activity!!).apply {
                            show()
                            onClickListener = { isEnsure ->
                                if (isEnsure){
                                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", this@UPermission.activity!!.packageName, null))
                                    // The same request code lets onActivityResultListener
                                    // recognise the return from settings and re-check the grant.
                                    this@UPermission.fragment?.startActivityForResult(intent, this@UPermission.request)
                                }else{
                                    this@UPermission.callback(false)
                                }
                            }
                        }
                    }else{
                        isAccess = true
                        saveBool(activity!!, LOCAL_UPERMISSION_KEY,isAccess)
                        callback(false)
                    }
                }
            }
        }
    }

    // Each instance takes the next shared code, e.g. the first gets 100 and the second 101, so
    // results can be matched to their requester.
    init {
        request = globalRequestCode
        ++globalRequestCode
    }
    /**
     * 权限回调
     * @param isSuccessful 是否授权
     */
    internal fun callback(isSuccessful: Boolean){
        // fragment is only set once internalRequest ran, so early outcomes skip removal but still
        // reach result.
        if (activity != null && fragment != null){
            val trans = fragment!!.fragmentManager.beginTransaction()
            trans.remove(fragment)
            trans.commit()
        }
        result(isSuccessful)
    }
    /**
     * 请求权限
     * @param activity 根  activity
     * @param permission 权限
     * @param result 返回处理后权限是否获取 true :已成功获取权限 false :获取权限失败
     */
    fun request(activity: Activity, permission: String, result: (Boolean) -> Unit){
        this.result = result
        // Below API 23, or when the app targets below it, permissions are granted at install and
        // are reported as granted without a check.
        if (VERSION.SDK_INT >= VERSION_CODES.M &&
                activity.applicationInfo.targetSdkVersion >= VERSION_CODES.M){
            this.activity = activity
            if (ContextCompat.checkSelfPermission(activity,permission) != PackageManager.PERMISSION_GRANTED){
                if (VERSION.SDK_INT >= VERSION_CODES.M){
                    // With a reason set, the system prompt only follows the user's agreement, and
                    // cancelling reports a denial.
                    if (permissionReason != null){
                        NoticeDialog(permissionReason!!.title,
                                permissionReason!!.message,
                                permissionReason!!.ensure,
                                permissionReason!!.cancel,
                                activity).apply {
                            show()
                            onClickListener = { isTure ->
                                if (isTure){
                                    internalRequest(activity, permission)
                                }else{
                                    callback(false)
                                }
                            }
                        }
                    }else{
                        internalRequest(activity, permission)
                    }
                }
            }else{
                callback(true)
            }
        }else{
            callback(true)
        }
    }
    /**
     * 正式权限请求
     * @param activity 根  activity
     * @param permission 权限
     */
    @RequiresApi(VERSION_CODES.M)
    private fun internalRequest(activity: Activity,permission: String){
        addFragment(activity)
        // The system request is issued from the fragment's view-created listener rather than
        // directly, once the fragment added above exists.
        fragment?.onViewCreatedListener = {
            fragment?.requestPermissions(arrayOf(permission), request)
        }
        // After the settings screen returns, the permission is read again, since no grant result
        // is delivered for that path.
        fragment?.onActivityResultListener = { requestCode: Int, _: Int, _: Intent? ->
            if (requestCode == request){
                val res = ContextCompat.checkSelfPermission(activity,permission)
                callback(res == PackageManager.PERMISSION_GRANTED)
            }
        }
    }
    /**
     * 添加fragment
     * @param activity 根  activity
     */
    private fun addFragment(activity: Activity){
        val fm = activity.fragmentManager
        // A fragment already registered under this instance's tag is reused, keeping its existing
        // arguments.
        fragment = fm.findFragmentByTag(fragmentTag) as UPermissionFragment?
        if (fragment == null){
            fragment = UPermissionFragment()
            // The result lambda travels by reference inside the Binder wrapper.
            fragment?.arguments = IntentBundle.create(UPermissionFragment.RESULT_KEY,onPermissionResult)
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state.
            fm.beginTransaction()
                    .add(fragment,fragmentTag)
                    .commitAllowingStateLoss()
        }
    }
    /**
     * 静态内部
     */
    companion object {

        /**
         * 本地存储一次请求字段
         */
        const val LOCAL_UPERMISSION_KEY = "local_upermission_key"
    }
}
