/*
 * Serializable name-and-code pair under the serial name App2AppReturnType, with data-class value
 * equality.
 */
package com.alranix.barsy.softpos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("App2AppReturnType")
data class App2AppReturnTypeSurrogate(val name: String, val code: Int) {

}
