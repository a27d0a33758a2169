// Stand-in for JVerification's LoginSettings (see JVerificationInterface.kt).
package cn.jiguang.verifysdk.api

class LoginSettings {
    var isAutoFinish = true
    var timeout = 10_000
}
