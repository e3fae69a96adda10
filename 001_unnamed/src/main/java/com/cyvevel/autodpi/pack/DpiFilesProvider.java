/*
 * Subclasses FileProvider unchanged, giving it a class of its own.
 */
package com.cyvevel.autodpi.pack;

import androidx.core.content.FileProvider;

public final class DpiFilesProvider extends FileProvider {
}
