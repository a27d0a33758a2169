package com.evmedex.im.view
