package ru.belrelix.tenvault

/** Описание доступного обновления. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
