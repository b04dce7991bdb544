package com.renvilix.app2app.sdk.service;

/**
 * The service MessengerDispatcher names when it runs in compat mode; it speaks the same protocol
 * through the same static members as MessengerService.
 */
public class MessengerServiceCompat extends MessengerService {
}
