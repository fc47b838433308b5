/*
 * Wraps the fragment's buildSubtitle as a function object that passes each item through unchanged.
 */
package com.example.quadroplayer

internal class CatalogSubtitleBuilder(
    private val fragment: CatalogFragment,
) : (CatalogFragment.CatalogItemUi) -> String? {
    override fun invoke(item: CatalogFragment.CatalogItemUi): String? = fragment.buildSubtitle(item)
}
