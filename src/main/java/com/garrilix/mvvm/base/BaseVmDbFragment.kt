package com.garrilix.mvvm.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garrilix.mvvm.ui.BaseReplaceFragmentActivity
import me.hgj.jetpackmvvm.ext.getVmClazz
import java.lang.reflect.ParameterizedType

typealias BaseDbFragment<VM, DB> = BaseVmDbFragment<VM, DB>

/** A fragment with a view model (the first type argument) and a data binding (the second). */
abstract class BaseVmDbFragment<VM : ViewModel, DB : ViewDataBinding> : Fragment() {
    lateinit var mActivity: FragmentActivity
    lateinit var mViewModel: VM
    lateinit var mDatabind: DB

    /** The layout; by default the one the binding class is named after (FooBarBinding: foo_bar). */
    open fun layoutId(): Int {
        val binding = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[1] as Class<*>
        val name = binding.simpleName.removeSuffix("Binding").replace(Regex("(?<=.)([A-Z])"), "_$1").lowercase()
        return resources.getIdentifier(name, "layout", mActivity.packageName)
    }

    abstract fun initView(savedInstanceState: Bundle?)
    open fun createObserver() {}
    open fun initData() {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as FragmentActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mDatabind = DataBindingUtil.inflate(inflater, layoutId(), container, false)
        mDatabind.lifecycleOwner = viewLifecycleOwner
        return mDatabind.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewModel = ViewModelProvider(this)[getVmClazz(this)]
        initView(savedInstanceState)
        createObserver()
        initData()
    }

    /** The view is gone or the fragment is no longer attached. */
    fun isPageDestroyed(): Boolean = view == null || !isAdded

    /** The page can no longer be updated: destroyed, or its activity is closing. */
    fun isUnavailable(): Boolean = isPageDestroyed() || mActivity.isFinishing || mActivity.isDestroyed

    fun startFragment(fragment: Fragment) = BaseReplaceFragmentActivity.start(fragment, mActivity)
}
