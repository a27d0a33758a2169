/*
 * Lets web page script trigger fragment navigation through one JavaScript-callable method.
 */
package com.evmedex.im.view.web

import android.webkit.JavascriptInterface
import com.fenlenor.android.fragment.FragmentNavigation

class JsBridge(private  val fragmentNavigation: FragmentNavigation?) {
    @JavascriptInterface
    fun navigation(path:String,root:Boolean){
        // root picks replace over show; a null fragmentNavigation makes the call do nothing.
        if(root){
            fragmentNavigation?.replace(path)
        }else{
            fragmentNavigation?.show(path)
        }
    }
}
