package ru.garbenor.tvplayer.ui

import ru.garbenor.tvplayer.model.Channel

/** Строка списка каналов: либо заголовок группы, либо канал. */
sealed class Row {
    /**
     * A group title row that is not selectable as a channel.
     */
    data class Header(val title: String) : Row()
    data class Item(val channel: Channel) : Row()
}
