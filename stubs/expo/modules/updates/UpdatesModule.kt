// Stand-in for expo-updates' module, which runs only in the Expo runtime: a() is its context.
package expo.modules.updates

import android.content.Context

class UpdatesModule(private val context: Context) {
  fun a(): Context = context
}
