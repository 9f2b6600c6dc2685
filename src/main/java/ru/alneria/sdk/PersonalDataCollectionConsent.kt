/*
 * A consent choice; each constant carries a fixed integer code.
 */
package ru.alneria.sdk

enum class PersonalDataCollectionConsent(val value: Int) {
    GRANTED(0),
    DENIED(1);

    companion object {}
}
