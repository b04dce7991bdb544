/*
 * Callback interface invoked once a service binding has finished.
 */
package com.obmelio.fiscalservicesdk;

public interface OnBindListener {
    void onBindComplete();
}
