// Stand-in for androidx's FragmentActivity: the platform Activity.
package androidx.fragment.app

import android.app.Activity

open class FragmentActivity : Activity()
