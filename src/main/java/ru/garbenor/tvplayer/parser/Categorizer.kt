/*
 * Maps a channel name and provider group to a display category, and orders category lists for
 * display. categorize checks adult name patterns first, then an exact group lookup, then keeps any
 * non-generic provider group, and only for generic or missing groups tries the name rules before
 * falling back to OTHER. Matching runs on lowercased, trimmed text, so patterns and map keys must
 * stay lowercase.
 */
package ru.garbenor.tvplayer.parser

/**
 * Assigns channels to display categories using the provider's group and,
 * for generic "dump" groups, patterns on the channel name.
 */
object Categorizer {

    const val OTHER = "Другие"
    const val ADULT = "Взрослые"
    const val HD_VIRTUAL = "HD"

    /**
     * Word boundaries require a standalone marker: "матч hd" matches, "hdtv" does not.
     */
    private val hdName = Regex("\\b(uhd|fhd|hd|4k)\\b")
    /**
     * Checked before the group, so an adult-looking name overrides whatever group the provider
     * sent.
     */
    private val adultName = Regex("18\\s*\\+|xxx|porn|эрот|adult|секс|playboy|brazzers|blue hustler|barely")

    /**
     * Groups treated as carrying no information; the empty entry also covers a null group, so
     * these channels are categorized by name instead.
     */
    private val dumpGroups = setOf("другие", "hd", "прочие", "разное", "other", "")

    /**
     * Exact lookup on the lowercased, trimmed group, e.g. " Новости" becomes "новости" and maps to
     * "Новости".
     */
    private val groupMap = mapOf(
        "новости" to "Новости",
        "кино" to "Кино",
        "спорт" to "Спорт",
        "детские" to "Детские",
        "музыка" to "Музыка",
        "познавательные" to "Познавательные",
        "развлекательные" to "Развлекательные",
        "взрослые" to ADULT,
        "usa" to "Зарубежные",
    )

    /**
     * Tried in list order and the first matching rule wins, so moving a rule changes results for
     * names that match several patterns.
     */
    private val nameRules: List<Pair<String, Regex>> = listOf(
        "Спорт" to Regex("спорт|sport|окко|eurosport|матч|футбол|хокке|khl|бокс|fight|ufc|мма|racing|сетанта|setanta|зал \\d|бильярд|extreme|авто плюс"),
        "Детские" to Regex("kid|детск|мульт|cartoon|nick|карусель|disney|tiji|gulli|baby|рыжий|уникум|в гостях у сказки"),
        "Музыка" to Regex("\\bмуз|music|mtv|клип|шансон|bridge|жара|europa plus|ru\\.tv|dance|hit|король и шут|^vf |мелоди|звук"),
        "Новости" to Regex("новост|news|рбк|вести|euronews|\\bbbc\\b|cnn|известия|настоящее время|al jazeera|крик|дождь"),
        "Кино" to Regex(
            "кино|cinema|cine|фильм|movie|premiere|tv1000|hollywood|amedia|" +
                "сериал|serial|\\bfox|paramount|viasat|виасат|иллюзион|мосфильм|комеди|боевик|" +
                "ужас|детектив|фантастик|драма|drama|bollywood|остросюжет|криминаль|" +
                "душевн|любимое|приключ|победа|\\bred\\b|box hd|box fhd|epic|чижик|festival"
        ),
        "Познавательные" to Regex(
            "discovery|nat ?geo|geographic|истори|history|наука|animal|планета|" +
                "доктор|здоров|travel|поехали|охот|рыбалк|усадьба|кухня|кулинар|\\bеда\\b|" +
                "вкусн|аппетит|food|загородн|техно|docu|tlc|психолог|драйв|drive|rtg|" +
                "terra|терра|зоо|виасат природа|da vinci"
        ),
        "Эфирные" to Regex("первый канал|россия 1|россия к|нтв|пятый канал|рен тв|звезда|отр\\b|тв центр|домашний|тв-3|культура|спас\\b|\\bмир\\b|\\+\\d{1,2}$"),
        "Развлекательные" to Regex("тнт|стс|пятница|comedy|юмор|развлек|квн|сарафан|живи|shopping|шопинг|fashion|стиль|женски|мама|суббота|че!|^ю\\b|телекафе"),
        "Региональные" to Regex(
            "\\(.+\\)| 24\\b|югра|татарстан|башкор|крым|кубань|москва|екатеринбург|" +
                "новосибирск|коми|саха|чечня|грозный|дагестан|осетия|кавказ|тюмен|томск|" +
                "омск|иркутск|краснодар|ставрополь|самара|казань|уфа|пермь|челябинск|" +
                "хабаровск|владивосток|калининград|мурман|архангельск|астрахан|сочи|волгоград"
        ),
        "Зарубежные" to Regex(
            " (uk|us|usa|fr|de|ee|lv|lt|ua|kz|by|am|az|ge|il|tr|pl|cz|it|es|nl|se|no|fi|dk|pt|gr|ro|bg|rs|hr|hu|sk|md|uz|kg|tj|jp|kr|qa|cn|in|ae|sa)$|" +
                "canal\\+|france|deutsch|polsat|беларус|казахстан|украин|armenia|israel|9 канал|nhk|arirang"
        ),
    )

    /** True if the name contains a high-definition marker. */
    fun isHd(name: String): Boolean = hdName.containsMatchIn(name.lowercase())

    /** Map a channel to a category from its raw (possibly junk) group and its name. */
    fun categorize(name: String, rawGroup: String?): String {
        val n = name.lowercase().trim()
        if (adultName.containsMatchIn(n)) return ADULT

        // A null group becomes the empty string, which is a dump group.
        val g = rawGroup?.lowercase()?.trim().orEmpty()
        groupMap[g]?.let { return it }

        // Provider itself supplied a meaningful group (not a dump name) — keep it.
        if (g !in dumpGroups) {
            // Capitalize the first letter only, leaving the rest intact.
            return if (g.isEmpty()) g else g[0].uppercase() + g.substring(1)
        }

        // Reached only for dump groups; e.g. "Eurosport HD" with group "HD" gives "eurosport hd",
        // which hits the sport rule.
        for ((cat, pat) in nameRules) {
            if (pat.containsMatchIn(n)) return cat
        }
        return OTHER
    }

    // Preferred order; unknown categories go alphabetically before "Другие".
    val ORDER = listOf(
        "Эфирные", "Новости", "Кино", "Спорт", "Детские",
        "Музыка", "Познавательные", "Развлекательные", "Региональные",
        "Зарубежные", OTHER, ADULT,
    )

    /**
     * Known categories keep their ORDER position; unknown ones are sorted by plain string order
     * and inserted just before OTHER.
     */
    fun sortCategories(cats: Collection<String>): List<String> {
        // Iterates ORDER rather than cats, so known entries appear once and in preferred order.
        val known = ORDER.filter { it in cats }
        // Duplicates in a list input stay duplicated here.
        val unknown = cats.filter { it !in ORDER }.sorted()
        // Without OTHER, idx is known.size, so unknown categories go to the very end, after ADULT.
        val idx = known.indexOf(OTHER).let { if (it < 0) known.size else it }
        // For {"Взрослые", "Кино", "Аниме", "Другие"}: known is [Кино, Другие, Взрослые], idx is
        // 1, result [Кино, Аниме, Другие, Взрослые].
        return known.subList(0, idx) + unknown + known.subList(idx, known.size)
    }
}
