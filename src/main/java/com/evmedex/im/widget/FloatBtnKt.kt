package com.evmedex.im.widget
