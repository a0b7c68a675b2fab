package com.dh.usdk.support.upermission

import android.app.Fragment
import android.content.Intent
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
        get() = field

    private var activityResultCallback: (Int, Array<out String>, IntArray?) -> Unit = {_,_,_ ->  }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.get(RESULT_KEY).let {key->
                if (key!= null && key is ObjectWrapperForBinder) {
                    // The callback arrives wrapped in the arguments under RESULT_KEY; without it,
                    // permission results go to the empty default and are dropped.
                    activityResultCallback = key.data as ((Int, Array<out String>, IntArray?) -> Unit)
                }
            }
        }
    }

    @RequiresApi(23)
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A non-null view is needed so onViewCreated runs and fires onViewCreatedListener.
        return TextView(context)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The callback sees results before the base class does.
        activityResultCallback.invoke(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs after super, for every request code.
        onActivityResultListener(requestCode,resultCode,data)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreatedListener()
    }
}
