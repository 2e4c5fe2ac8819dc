package com.garrilix.common.dialog

import android.app.Activity
import android.app.AlertDialog

/** A dialog around a content view given with setView. */
class CommonDialog(activity: Activity?, cancelable: Boolean) : AlertDialog(activity, cancelable, null)
