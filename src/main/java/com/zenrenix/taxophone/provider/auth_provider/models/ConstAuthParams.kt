/*
 * Immutable name, phone, mail and birthday snapshot that AuthParams.isEdited compares against.
 */
package com.zenrenix.taxophone.provider.auth_provider.models

import androidx.annotation.Keep

@Keep
class ConstAuthParams(
    val name: String = "",
    val phone: String = "",
    val mail: String = "",
    val bDay: String = ""
)
