package com.altavo.app

/**
 * تسلسل ثابت لطابور التحميل بالخلفية: يحافظ على الترتيب.
 * نحفظ أزواج id → url.
 */
object QueueStore {
    /**
     * ترميز سطر لكل تحميل. يُسقط الأزواج التي تحوي محارف تكسر البناء (TAB/السطر-الجديد):
     * فراغات طرفية في الرابط محفوظة كاملة (لا تُلقَّم عند الحفظ/القراءة).
     * صيغة سطر: `<id>\t<url>`
     */
    fun encode(q: List<Pair<String, String>>): String =
        q.filter { (id, url) ->
            !id.contains('\t') && !id.contains('\n') && !url.contains('\t') && !url.contains('\n')
        }.joinToString("\n") { (id, url) -> "$id\t$url" }

    fun decode(text: String): List<Pair<String, String>> {
        return text.lines().filter { it.isNotBlank() }.mapNotNull { l ->
            // نقسم فقط عند أول TAB ليُحفظ الرابط يسار/يمين بلا تغيير.
            val id = l.substringBefore('\t')
            // A line without a TAB gives an empty url and is dropped. Only the first TAB splits,
            // so any later TABs stay in the url.
            val url = l.substringAfter('\t', missingDelimiterValue = "")
            if (id.isNotEmpty() && url.isNotEmpty() && !id.contains('\n')) id to url else null
        }
    }
}
