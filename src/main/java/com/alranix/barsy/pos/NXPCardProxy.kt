/*
 * Declares the shared unsupported-operation error and the abstract base for NXP card proxies.
 */
package com.alranix.barsy.pos

import com.alranix.barsy.bridge.BridgeException

internal val OPERATION_NOT_SUPPORTED = BridgeException("NFC_OPERATION_NOT_SUPPORTED", "Operation is not supported by presented card")

abstract class NXPCardProxy : NFCCardProxy
