/*
 * Account record holding an id, one of four kinds, a name, a value and a show-balance flag.
 */
package com.zenrenix.taxophone.ui.balance_detail.models

import androidx.annotation.Keep

data class AccountModel(
    val accountId: Int,
    val accountType: Type,
    val name: String,
    val value: Double,
    val showBalance: Boolean
) {

    @Keep
    enum class Type{
        BUSINESS, PERSONAL, BONUS, FAMILY
    }
}
