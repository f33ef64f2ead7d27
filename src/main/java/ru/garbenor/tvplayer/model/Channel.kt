package ru.garbenor.tvplayer.model

/**
 * The category default matches Categorizer.OTHER.
 */
data class Channel(
    val number: Int,
    val name: String,
    val url: String,
    val logo: String? = null,
    val group: String? = null,
    val tvgId: String? = null,
    val category: String = "Другие",
)
