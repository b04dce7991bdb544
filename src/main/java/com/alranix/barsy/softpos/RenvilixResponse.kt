/*
 * Reply envelope; each Renvilix callback fills exactly one of the three nullable fields.
 */
package com.alranix.barsy.softpos

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RenvilixResponse(
    @Contextual
    val success: JsonElement? = null,
    val error: App2AppReturnTypeSurrogate? = null,
    val info: App2AppReturnTypeSurrogate? = null,
)
