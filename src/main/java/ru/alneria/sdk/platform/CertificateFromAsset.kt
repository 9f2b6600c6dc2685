package ru.alneria.sdk.platform

/**
 * Certificate from asset file by path
 * */
public data class CertificateFromAsset(val path: String) {
    public companion object
}
