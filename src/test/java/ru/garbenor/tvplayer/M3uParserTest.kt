package ru.garbenor.tvplayer

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.garbenor.tvplayer.model.Channel
import ru.garbenor.tvplayer.parser.Categorizer
import ru.garbenor.tvplayer.parser.M3uParser

class M3uParserTest {
    @Test
    fun parsesAttributesGroupsAndDanglingEntries() {
        val text = "\uFEFF#EXTM3U\r\n" +
            "#EXTINF:-1 tvg-id=\"one\" tvg-logo=\"http://l/1.png\" group-title=\"Кино, сериалы\",Первый, HD\r\n" +
            "http://s/1\r\n" +
            "#EXTINF:-1,Без ссылки\r\n\r\n" +
            "#EXTINF:0,Второй\r\n#EXTGRP:Музыка\r\n# comment\r\n\r\nhttp://s/2\r\n"
        assertEquals(listOf(
            Channel(1, "Первый, HD", "http://s/1", "http://l/1.png", "Кино, сериалы", "one", "Кино, сериалы"),
            Channel(2, "Второй", "http://s/2", null, "Музыка", null, "Музыка"),
        ), M3uParser.parse(text))
        assertEquals(emptyList<Channel>(), M3uParser.parse("#EXTM3U\nhttp://s/orphan\n"))
    }

    @Test
    fun categorizerRulesReachParsedChannels() {
        val cats = M3uParser.parse("""
            #EXTINF:-1 group-title="Новости",XXX Night
            u
            #EXTINF:-1 group-title="Другие",Eurosport 1
            u
            #EXTINF:-1 group-title="аниме",Тоши
            u
            #EXTINF:-1 group-title="HD",Безымянный
            u
        """.trimIndent()).map { it.category }
        assertEquals(listOf(Categorizer.ADULT, "Спорт", "Аниме", Categorizer.OTHER), cats)
        assertEquals(listOf("Кино", "Аниме", "Другие", Categorizer.ADULT),
            Categorizer.sortCategories(listOf(Categorizer.ADULT, "Другие", "Аниме", "Кино")))
    }
}
