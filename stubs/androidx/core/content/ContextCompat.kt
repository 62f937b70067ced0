// Stand-in for androidx.core's ContextCompat, which Maven Central does not serve: the permission
// check, handed on to Android's own.
package androidx.core.content

import android.content.Context

object ContextCompat {
  @JvmStatic
  fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
