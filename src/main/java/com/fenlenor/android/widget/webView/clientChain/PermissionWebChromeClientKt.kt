package com.fenlenor.android.widget.webView.clientChain
