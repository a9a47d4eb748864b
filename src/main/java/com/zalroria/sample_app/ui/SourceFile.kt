package com.zalroria.sample_app.ui

/**
 * A source image path and the palette cache file kept beside it.
 */
class SourceFile(val path: String) {
    fun getPaletteCache() = "$path.palette.json"
}
