package com.cyvevel.autodpi.appdpi

import java.io.File

/** The DPI chosen for each guest package, one small file per package in [dir]. */
internal class AppDpiProfiles(private val dir: File) {
    fun read(pkg: String): Int? = runCatching { File(dir, pkg).readText().trim().toInt() }.getOrNull()

    // Written to a temporary file and renamed, so the guest process never reads half a value.
    fun write(pkg: String, dpi: Int) {
        dir.mkdirs()
        val temp = File(dir, "$pkg.tmp")
        temp.writeText(dpi.toString())
        check(temp.renameTo(File(dir, pkg))) { "无法保存 DPI 设置" }
    }
}
