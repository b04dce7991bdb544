package com.alranix.barsy.pos

/**
 * Private to this file, so no other file can refer to this name.
 */
private const val CRYPTO_NFC_APPS = "nfc-app-key"
