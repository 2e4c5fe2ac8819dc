/*
 * Lets code in this package name ToastHelper as ToastUtils.
 */
package unnamed

typealias ToastUtils = com.garrilix.common.helper.ToastHelper
