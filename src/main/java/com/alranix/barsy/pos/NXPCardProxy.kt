package com.alranix.barsy.pos

/**
 * Common base for proxies that wrap NXP cards, such as the DESFire EV1 proxy.
 */
abstract class NXPCardProxy : NFCCardProxy
