// Stand-in for AdMob's AdView: ads cannot be served here.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** An empty banner frame, inflatable from XML; loading an ad does nothing. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    fun loadAd(request: AdRequest) {}
}
