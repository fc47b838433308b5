package com.example.quadroplayer

// Reloads the favorites list with default arguments.
internal class RetryLoadFavorites(private val fragment: FavoritesFragment) : () -> Unit {
    /**
     * Holds the fragment strongly, keeping it reachable while this callback is stored.
     */
    override fun invoke() {
        fragment.loadFavorites()
    }
}
