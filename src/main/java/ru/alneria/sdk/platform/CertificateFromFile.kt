package ru.alneria.sdk.platform

/**
 * Certificate from file by path
 * */
public data class CertificateFromFile(val path: String) {
    public companion object
}
