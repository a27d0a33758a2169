// Stand-in for the WeCom SDK's messages (com.tencent.wework.api.model, not served): the sign-in request and
// answer, the share objects and the plain answer, with only the fields the app sets or reads.
package com.tencent.wework.api.model

open class BaseMessage

class WWAuthMessage {
    class Req : BaseMessage() {
        var sch: String? = null
        var appId: String? = null
        var agentId: String? = null
    }

    class Resp : BaseMessage() {
        var errCode = ERR_OK
        var code: String? = null
    }

    companion object {
        const val ERR_OK = 0
        const val ERR_CANCEL = 1
        const val ERR_FAIL = 2
    }
}

class WWSimpleRespMessage : BaseMessage() {
    var errCode = WWAuthMessage.ERR_OK
}

class WWMediaMessage {
    abstract class WWMediaObject : BaseMessage() {
        var appPkg: String? = null
        var appName: String? = null
        var appId: String? = null
        var agentId: String? = null
    }
}

class WWMediaText(var text: String) : WWMediaMessage.WWMediaObject()

class WWMediaImage : WWMediaMessage.WWMediaObject() {
    var fileName: String? = null
    var filePath: String? = null
}

class WWMediaFile : WWMediaMessage.WWMediaObject() {
    var fileName: String? = null
    var filePath: String? = null
}

class WWMediaLink : WWMediaMessage.WWMediaObject() {
    var thumbUrl: String? = null
    var webpageUrl: String? = null
    var title: String? = null
    var description: String? = null
}

class WWMediaMiniProgram : WWMediaMessage.WWMediaObject() {
    var username: String? = null
    var description: String? = null
    var path: String? = null
    var hdImageData: ByteArray? = null
    var title: String? = null
    var schema: String? = null
}
