/*
 * One channel entry with stream URL and optional metadata; category falls back to the
 * categorizer's catch-all label.
 */
package ru.garbenor.tvplayer.model

import ru.garbenor.tvplayer.parser.Categorizer

data class Channel(
    val number: Int,
    val name: String,
    val url: String,
    val logo: String? = null,
    val group: String? = null,
    val tvgId: String? = null,
    val category: String = Categorizer.OTHER,
)
