package com.evmedex.im.view.dialog
