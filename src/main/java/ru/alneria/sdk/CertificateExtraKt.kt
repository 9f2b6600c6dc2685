/*
 * Builds a new default certificate list on each read: a SystemCertificate entry followed by a
 * certificate loaded from a PEM file in the SDK assets.
 */
package ru.alneria.sdk

import ru.alneria.sdk.platform.Certificate
import ru.alneria.sdk.platform.CertificateFromAsset
import ru.alneria.sdk.platform.SystemCertificate

/**
 * Системный сертификат и сертификат cert-ru.pem из ассетов.
 */
val Certificate.Companion.default: List<Certificate>
    get() {
        return listOf(
            Certificate(SystemCertificate()),
            Certificate(CertificateFromAsset("ru.alneria.sdk/cert-ru.pem"))
        )
    }
