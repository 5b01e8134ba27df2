// Stand-in for AdMob's AdRequest: ads cannot be served here.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
