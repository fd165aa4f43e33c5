/*
 * On a successful MBridge init, invokes each callback in AdStateHolder.initCallbacks; an init
 * failure does nothing.
 */
package ad.adapter

import com.mbridge.msdk.out.SDKInitStatusListener

class MbInitStatusListener : SDKInitStatusListener {

    override fun onInitSuccess() {
        AdStateHolder.initCallbacks.forEach { it.invoke() }
    }

    override fun onInitFail(errorMsg: String) { }
}
