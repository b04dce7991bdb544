/*
 * Wraps an IUltralight card handle privately as an NXPCardProxy.
 */
package com.alranix.barsy.pos

import com.ralvelor.nfclib.ultralight.IUltralight

class NXPUltralightEV1CardProxy(private val card: IUltralight) : NXPCardProxy()
