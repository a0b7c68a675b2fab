/*
 * Carries a permission-result callback into a fragment through its arguments and hands it the
 * system's permission results. onCreate reads the callback once under RESULT_KEY. Activity results
 * and view creation go to listeners that callers assign directly.
 */
package com.dh.usdk.support.upermission

import android.app.Fragment
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.RequiresApi

class UPermissionFragment : Fragment() {
    companion object{
        const val RESULT_KEY = "result_key"
    }
    var onViewCreatedListener:()->Unit={}
    var onActivityResultListener:(Int, Int, Intent?)->Unit={_,_,_->}

    private var permissionResultCallback: (Int, Array<out String>, IntArray?) -> Unit = {_,_,_ ->  }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Only a value of type ObjectWrapperForBinder is used. Any other value, or a missing
            // key, leaves the no-op default in place.
            it.get(RESULT_KEY).let {value->
                if (value is ObjectWrapperForBinder) {
                    permissionResultCallback = value.data as ((Int, Array<out String>, IntArray?) -> Unit)
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A bare TextView gives the fragment a view, so onViewCreated runs and fires its listener.
        return TextView(context)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The callback runs before super, with the arrays exactly as the system delivered them.
        permissionResultCallback.invoke(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The listener runs after super has handled the result.
        onActivityResultListener(requestCode,resultCode,data)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener runs once the view exists, after super.
        onViewCreatedListener()
    }
}
