// Stand-in for androidx's FragmentActivity (Google's Maven isn't reachable here): the platform
// Activity, whose own fragment manager hosts the app's fragments.
package androidx.fragment.app

import android.app.Activity

open class FragmentActivity : Activity()
