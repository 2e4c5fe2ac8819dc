// Stand-in for androidx.databinding's runtime (not served on Maven Central): the base class of the
// hand-written bindings in com.garrilix.feed.databinding, and the inflate call that finds them.
package androidx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding(val root: View) {
    var lifecycleOwner: LifecycleOwner? = null
}

object DataBindingUtil {
    /** Inflates the layout and binds it with `<app package>.databinding.<LayoutNameInCamelCase>Binding.bind(view)`. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewDataBinding> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): T {
        val context = inflater.context
        val view = inflater.inflate(layoutId, parent, false)
        if (attachToParent) parent?.addView(view)
        val name = context.resources.getResourceEntryName(layoutId).split('_')
            .joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
        return Class.forName("${context.packageName}.databinding.${name}Binding")
            .getMethod("bind", View::class.java).invoke(null, view) as T
    }
}
