package ru.belrelix.tenvault.ui

import ru.belrelix.tenvault.UpdateChecker
import ru.belrelix.tenvault.UpdateInfo

/** Проверка наличия обновления. */
internal suspend fun unlockUpdateInfo(): UpdateInfo? = UpdateChecker.check()
