package com.alranix.barsy.usb
