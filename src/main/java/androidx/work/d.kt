package androidx.work

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import com.applovin.impl.b9
import com.applovin.impl.c3
import com.applovin.impl.e1
import com.applovin.impl.mediation.MediationServiceImpl
import com.applovin.impl.mediation.h_2
import com.applovin.impl.n2
import com.applovin.sdk.AppLovinAd
import com.facebook.internal.security.OidcSecurityUtil
import com.norvomex.base.test.TestManager
import com.norvomex.base.test.data.EventState
import com.norvomex.firebase.NotificationHelper
import com.vungle.ads.internal.ui.VungleWebClient
import com.vungle.ads.internal.ui.view.WebViewAPI
import java.io.Serializable
import java.net.URL
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject

// Merged task: [arity] selects which call is made with the stored values.
class d(val receiver0: Any?, val receiver1: Any?, val param0: Any?, val param1: Any?, val param2: Any?, val arity: Int) : Runnable {
    /**
     * This overload takes the second and third values in swapped slots: the second becomes
     * [param0] and the third [receiver1]. Calls with a String third argument and a Serializable
     * fourth pick this overload, so they get the swap.
     */
    constructor(receiver0: Any?, param0: Any?, receiver1: String?, param1: Serializable?, param2: Any?, arity: Int) :
        this(receiver0, receiver1, param0, param1, param2, arity)

    override fun run() {
        // Each branch casts the stored values to the types its call needs, so a mismatch throws
        // ClassCastException when the task runs, not when it is built.
        when (this.arity) {
            0 -> b(this.receiver0 as Tracer, this.receiver1 as String, this.param0 as () -> Any?, this.param1 as MutableLiveData<*>, this.param2 as CallbackToFutureAdapter.Completer<*>)
            1 -> e1.i(this.receiver0 as e1, this.receiver1 as View, this.param0 as FrameLayout, this.param1 as ViewTreeObserver, this.param2 as b9)
            2 -> MediationServiceImpl.e(this.receiver0 as MediationServiceImpl, this.receiver1 as c3, this.param0 as h_2, this.param1 as Activity, this.param2 as com.applovin.impl.mediation.ads.a_2.a_3)
            3 -> n2.a(this.receiver0 as n2, this.receiver1 as Lifecycle, this.param0 as AppLovinAd, this.param1 as ViewGroup, this.param2 as Activity)
            // Here and in branch 6, [param0] is passed ahead of [receiver1].
            4 -> TestManager.dispatchBundleEvent(this.receiver0 as TestManager, this.param0 as Bundle, this.receiver1 as String, this.param1 as String, this.param2 as EventState)
            5 -> TestManager.dispatchStringEvent(this.receiver0 as TestManager, this.receiver1 as String, this.param0 as String, this.param1 as EventState, this.param2 as String)
            6 -> TestManager.dispatchMapEvent(this.receiver0 as TestManager, this.param0 as Map<*, *>, this.receiver1 as String, this.param1 as String, this.param2 as EventState)
            7 -> NotificationHelper.showImageNotification(this.receiver0 as Context, this.receiver1 as String, this.param0 as String, this.param1 as Map<*, *>, this.param2 as String)
            // Any arity other than 0 to 8 runs the final branch.
            8 -> VungleWebClient.c(this.receiver0 as WebViewAPI.MraidDelegate, this.receiver1 as String, this.param0 as JsonObject, this.param1 as VungleWebClient, this.param2 as WebView)
            else -> OidcSecurityUtil.a(this.receiver0 as URL, this.param0 as Ref.ObjectRef<*>, this.receiver1 as String, this.param1 as ReentrantLock, this.param2 as Condition)
        }
    }
}
