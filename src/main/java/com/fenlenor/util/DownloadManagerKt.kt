package com.fenlenor.util
