/*
 * Holds the user's registration fields as a mutable model that round-trips through compact JSON
 * keyed by single letters. toSerialize writes it with Gson, and fromSerialize parses it and copies
 * the parsed values into a new instance built through the constructor. isEdited compares it
 * against an immutable ConstAuthParams snapshot, and the emptiness checks judge whether the user
 * has entered anything.
 */
package com.zenrenix.taxophone.provider.auth_provider.models

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Modifier

@Keep
class AuthParams(
    @SerializedName("n")
    var name: String = "",
    @SerializedName("p")
    var phone: String = "",
    @SerializedName("m")
    var mail: String = "",
    @SerializedName("a")
    var policyAccepted: Boolean = false,
    @SerializedName("v")
    var mailValidated: Boolean = false,
    @SerializedName("c")
    var code: String = "",
    @SerializedName("b")
    var bDay: String = "",
) {

    companion object {

        /**
         * Excluding final, transient and static fields keeps only the var backing fields in the
         * JSON.
         */
        private fun createGson(): Gson = GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create()

        fun fromSerialize(value: String): AuthParams =
            createGson().fromJson<AuthParams>(value, object : TypeToken<AuthParams>() {}.type)
                .let { params ->
                    AuthParams(
                        params.name,
                        params.phone,
                        params.mail,
                        params.policyAccepted,
                        params.mailValidated,
                        params.code,
                        params.bDay
                    )
                }

    }

    /**
     * An empty mail becomes null; any non-empty value, even whitespace, is returned as is.
     */
    fun getMailForRequest(): String? =
        if (mail.isNotEmpty()) mail
        else null

    /**
     * Only name, phone, mail and bDay count as edits. A change in policyAccepted, mailValidated or
     * code alone returns false.
     */
    fun isEdited(params: ConstAuthParams?): Boolean {
        if (params == null) return true

        return !(params.name == name &&
                params.phone == phone &&
                params.mail == mail &&
                params.bDay == bDay)
    }

    fun isEmpty(): Boolean = name.isEmpty() && phone.isEmpty() && mail.isEmpty()

    /**
     * A phone equal to the prefix alone counts as empty: with prefix "+7", phone "+7" and the
     * other fields blank, this returns false. Unlike isEmpty, bDay also counts here.
     */
    fun isNotEmpty(prefix: String): Boolean =
        name.isNotEmpty() ||
                (phone.isNotEmpty() && phone != prefix) ||
                mail.isNotEmpty() ||
                bDay.isNotEmpty()

    fun toSerialize(): String = createGson().toJson(this)

    override fun toString(): String {
        return "AuthParams(name='$name', phone='$phone', mail='$mail', policyAccepted=" +
                "$policyAccepted, mailValidated=$mailValidated, code='$code', bDay='$bDay')"
    }

}
