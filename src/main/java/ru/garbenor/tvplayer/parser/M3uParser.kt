package ru.garbenor.tvplayer.parser

import ru.garbenor.tvplayer.model.Channel

/** Разбор расширенного M3U: #EXTINF с атрибутами tvg-id, tvg-logo, group-title и #EXTGRP. */
object M3uParser {
    private val attr = Regex("([\\w-]+)=\"([^\"]*)\"")

    fun parse(text: String): List<Channel> {
        val out = ArrayList<Channel>()
        var info: String? = null
        var extGroup: String? = null
        for (raw in text.removePrefix("\uFEFF").lines()) {
            val line = raw.trim()
            when {
                // A new #EXTINF drops a previous one that got no URL.
                line.startsWith("#EXTINF:") -> { info = line; extGroup = null }
                line.startsWith("#EXTGRP:") -> extGroup = line.substringAfter(':').trim()
                line.isEmpty() || line.startsWith("#") -> {}
                info != null -> { out += channel(out.size + 1, info, extGroup, line); info = null }
            }
        }
        return out
    }

    private fun channel(number: Int, info: String, extGroup: String?, url: String): Channel {
        // The name follows the first comma outside quotes: attribute values may hold commas.
        var quoted = false
        val comma = info.indices.firstOrNull { i ->
            if (info[i] == '"') quoted = !quoted
            !quoted && info[i] == ','
        } ?: info.length
        val attrs = attr.findAll(info.substring(0, comma)).associate { it.groupValues[1] to it.groupValues[2] }
        val name = info.substring(minOf(comma + 1, info.length)).trim()
        val group = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: extGroup
        return Channel(
            number = number,
            name = name,
            url = url,
            logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
            group = group,
            tvgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() },
            category = Categorizer.categorize(name, group),
        )
    }
}
