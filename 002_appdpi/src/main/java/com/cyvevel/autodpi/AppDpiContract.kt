package com.cyvevel.autodpi

import android.content.pm.PackageManager
import java.security.MessageDigest

/** What the packed app and AUTO DPI agree on; 002's copy of 001's SignatureUtils signer digest. */
object AppDpiContract {
    /** SHA-256 (hex) of the package's only signer; null when missing or signed by several. */
    fun signer(pm: PackageManager, pkg: String): String? = runCatching {
        val signers = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners
        signers?.singleOrNull()?.let { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }.getOrNull()
}
