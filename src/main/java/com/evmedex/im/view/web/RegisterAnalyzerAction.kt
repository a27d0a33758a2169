/*
 * Runs a script in the owner's web page that hands base64 to window.acceptImageFrame, if the page
 * defines it, and on a truthy result navigates to a jsbridge URL naming closeImageFrame.
 */
package com.evmedex.im.view.web

class RegisterAnalyzerAction(val manager: NewJsBridgePluginManager,val base64:String){
    suspend operator fun invoke(){
        // The ${"$"} escape leaves ${json} as a JavaScript template placeholder instead of Kotlin
        // interpolation.
        manager.owner.runJsCode("(async ()=>{"
                + "  let result = window.acceptImageFrame && await window.acceptImageFrame(\"${base64}\");"
                + "  if(result) {" +
                "      const json = encodeURIComponent(JSON.stringify({ name:'closeImageFrame' }));" +
                "       document.location = `jsbridge://jsPlugin?q=${"$"}{json}`;" +
                "   } })()")
    }
}
