package app.core

/** Элемент ленты чата канала. */
data class ChatItem(
    val id: Long,
    val ch: String,      // к какому каналу относится
    val from: String,    // автор
    val uid: Long,       // id автора
    val kind: String,    // тип сообщения
    val text: String,
    val dur: Double,     // длительность голосового сообщения
    val audio: String,   // путь к аудио голосового сообщения
    val ts: Long,
    val mine: Boolean,
    val dist: Int,
)
