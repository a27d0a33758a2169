package com.evmedex.im.view.camera.face
