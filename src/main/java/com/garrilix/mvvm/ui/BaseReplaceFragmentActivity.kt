/*
 * Hosts any fragment given by class name: start and startForResult put the fragment's class name
 * and arguments into the intent, and onCreate creates a fresh instance through the fragment
 * factory and places it in the content view. Only class and arguments travel, so other state set
 * on the passed object is lost, and the class needs a public no-argument constructor.
 */
package com.garrilix.mvvm.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** Hosts the fragment whose class name and arguments the intent carries. */
class BaseReplaceFragmentActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment on its own, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = supportFragmentManager.fragmentFactory
                .instantiate(classLoader, intent.getStringExtra(KEY_FRAGMENT)!!)
            fragment.arguments = intent.getBundleExtra(KEY_ARGUMENTS)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    companion object {
        private const val KEY_FRAGMENT = "fragment"
        private const val KEY_ARGUMENTS = "arguments"

        private fun intentOf(fragment: Fragment, context: Context) =
            Intent(context, BaseReplaceFragmentActivity::class.java)
                .putExtra(KEY_FRAGMENT, fragment.javaClass.name)
                .putExtra(KEY_ARGUMENTS, fragment.arguments)

        fun start(fragment: Fragment, context: Context) = context.startActivity(intentOf(fragment, context))

        fun startForResult(fragment: Fragment, activity: Activity, launcher: ActivityResultLauncher<Intent>?) =
            launcher?.launch(intentOf(fragment, activity))
    }
}
