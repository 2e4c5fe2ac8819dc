// Stand-in for MultiType (me.drakeet, not served on Maven Central): a RecyclerView adapter that
// binds each item with the binder registered for its class.
package me.drakeet.multitype

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class ItemViewBinder<T, VH : RecyclerView.ViewHolder> {
    abstract fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH
    abstract fun onBindViewHolder(holder: VH, item: T)
}

open class MultiTypeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<Any?> = emptyList()
    private val classes = mutableListOf<Class<*>>()
    private val binders = mutableListOf<ItemViewBinder<*, *>>()

    /**
     * Registering a class again keeps the first binder here; MultiType replaces the earlier one.
     */
    fun <T> register(clazz: Class<out T>, binder: ItemViewBinder<T, *>) {
        classes += clazz
        binders += binder
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        val clazz = items[position]!!.javaClass
        // This stub matches only the exact class; MultiType also falls back to a registered
        // superclass.
        val type = classes.indexOf(clazz)
        check(type >= 0) { "No binder registered for $clazz" }
        return type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        binders[viewType].onCreateViewHolder(LayoutInflater.from(parent.context), parent)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        (binders[holder.itemViewType] as ItemViewBinder<Any?, RecyclerView.ViewHolder>).onBindViewHolder(holder, items[position])
}
