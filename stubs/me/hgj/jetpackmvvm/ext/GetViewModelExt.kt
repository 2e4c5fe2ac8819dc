// Stand-in for JetpackMvvm's getVmClazz (not served on Maven Central).
package me.hgj.jetpackmvvm.ext

import java.lang.reflect.ParameterizedType

/** The first type argument of the object's generic superclass: its view model class. */
@Suppress("UNCHECKED_CAST")
fun <VM> getVmClazz(obj: Any): VM = (obj.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as VM
