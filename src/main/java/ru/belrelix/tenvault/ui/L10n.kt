/*
 * Translates fixed Russian UI strings to English when the device language is English, and
 * otherwise returns them unchanged. The language is re-read from the default locale on every
 * access, so a locale change shows up on the next lookup. `tr` does an exact-key lookup in the
 * table and falls back to the input string. Since matching is exact, composite messages must be
 * translated fragment by fragment before values are appended.
 */
package ru.belrelix.tenvault.ui

import java.util.Locale

/**
 * Простая локализация RU → EN для нашего UI: таблица переводов,
 * lookup по текущему языку устройства.
 * Неизвестные строки отдаются как есть (RU останется), так что не переведённый
 * кусок не ломает интерфейс.
 */
object L10n {

    /**
     * Only the language code's prefix is checked, so "en" with any region counts as English. A
     * language such as "de" or "ru" yields false, so every non-English device keeps the Russian
     * text.
     */
    val isEnglish: Boolean
        get() = Locale.getDefault().language.lowercase().startsWith("en")

    /** Перевод строки под текущий язык устройства. RU — как есть. */
    fun tr(text: String): String = if (isEnglish) MAP[text] ?: text else text

    /**
     * Keys must match the caller's literal byte for byte, including trailing spaces and
     * punctuation. For example, "Версия " with its space maps to "Version ", and the caller
     * appends the number afterwards. "Доступно обновление: " and "Доступно обновление" are
     * therefore separate entries. mapOf keeps the last pair for a repeated key, so the second
     * "Заблокировать" entry is the one stored. Its value is identical to the first, so the result
     * does not change.
     */
    private val MAP: Map<String, String> = mapOf(
        "Безопасность" to "Security",
        "Биометрия" to "Biometrics",
        "Биометрия включена" to "Biometrics enabled",
        "Биометрия не сработала" to "Biometric unlock failed",
        "Биометрия отключена" to "Biometrics disabled",
        "Введите мастер-пароль. Он не покидает устройство." to
            "Enter the master password. It never leaves the device.",
        "Войти по биометрии" to "Unlock with biometrics",
        "Добавить" to "Add",
        "Заблокировать" to "Lock",
        "Заметки" to "Notes",
        "Запись" to "Item",
        "Логин" to "Login",
        "Мастер-пароль" to "Master password",
        "Мастер-пароль останется только на устройстве: им шифруется ключ хранилища." to
            "The master password stays on the device: it encrypts the vault key.",
        "Минимум 8 символов" to "At least 8 characters",
        "Назад" to "Back",
        "Название" to "Title",
        "Настройки" to "Settings",
        "Версия " to "Version ",
        "Обновления" to "Updates",
        "Проверяем…" to "Checking…",
        "Обновлений нет" to "Up to date",
        "Доступно обновление: " to "Update available: ",
        "Проверить обновления" to "Check for updates",
        "Доступно обновление" to "Update available",
        "Откроется страница загрузки APK в браузере. Установите поверх текущей версии — данные сохранятся." to
            "The APK download page will open in the browser. Install over the current version — your data stays.",
        "Скачать" to "Download",
        "Позже" to "Later",
        "Неверный пароль" to "Wrong password",
        "Новая запись" to "New item",
        "Новый пароль" to "New password",
        "Открыть" to "Open",
        "Пароли не совпадают" to "Passwords do not match",
        "Пароль" to "Password",
        "Пароль изменён" to "Password changed",
        "Повторите пароль" to "Repeat password",
        "Поиск" to "Search",
        "Пока пусто — добавь первую запись" to "Nothing yet — add your first item",
        "Разблокировать" to "Unlock",
        "Сервер (URL)" to "Server (URL)",
        "Ключ хранилища (vault key)" to "Vault key",
        "Код переноса" to "Transfer code",
        "Отправить на ПК" to "Send to PC",
        "Отправить хранилище на ПК" to "Send vault to PC",
        "На ПК выполните: tenvault-desktop pair-listen — и вставьте сюда адрес из его окна." to
            "On the PC run: tenvault-desktop pair-listen — then paste the address from its output here.",
        "Нет данных для отправки" to "Nothing to send",
        "Отправка…" to "Sending…",
        "Отправлено на ПК" to "Sent to PC",
        "Ошибка отправки: " to "Send failed: ",
        "Отправить" to "Send",
        "Неверный пароль или код" to "Wrong password or code",
        "Отмена" to "Cancel",
        "Импортировать" to "Import",
        "Вставьте код переноса с другого устройства и введите его мастер-пароль." to
            "Paste the transfer code from another device and enter its master password.",
        "Импорт хранилища по коду" to "Import vault by code",
        "Импорт кода" to "Import code",
        "Код переноса хранилища" to "Vault transfer code",
        "На ПК выполните: tenvault-desktop vault.json import-code <код> и введите мастер-пароль. В коде только обёрнутый ключ — без пароля он бесполезен." to
            "On the PC run: tenvault-desktop vault.json import-code <code> and enter the master password. The code only holds the wrapped key.",
        "Закрыть" to "Close",
        "Одинаковый ключ на всех устройствах — общие записи." to "Same key on every device — shared items.",
        "Синхронизация" to "Sync",
        "Синхронизация…" to "Syncing…",
        "Синхронизировать" to "Sync now",
        "Смена мастер-пароля" to "Change master password",
        "Сменить пароль" to "Change password",
        "Сначала разблокируйте хранилище" to "Unlock the vault first",
        "Создать" to "Create",
        "Создать новое" to "Create new",
        "Создать хранилище" to "Create vault",
        "Сохранить" to "Save",
        "Текущий пароль" to "Current password",
        "Удалить" to "Delete",
        "Уже есть хранилище" to "I already have a vault",
        "Укажите название" to "Enter a title",
        "MVP: push локальных записей на tenvault-sync; merge — следующий шаг" to
            "MVP: push local items to tenvault-sync; merge is next",
        "Rust-ядро: argon2id + XChaCha20-Poly1305, офлайн" to
            "Rust core: argon2id + XChaCha20-Poly1305, offline",
        "TenVault 0.1.0 · Rust core + UniFFI · SQLCipher — следующий шаг" to
            "TenVault 0.1.0 · Rust core + UniFFI · SQLCipher",
        "Не удалось включить: " to "Enable failed: ",
        "Отправлено: " to "Pushed: ",
        ", получено: " to ", received: ",
        ", удалено: " to ", deleted: ",
        "Сервер: не настроен (личный Pi или облако позже)" to
            "Server: not set (personal Pi or cloud later)",
        "Заблокировать" to "Lock",
    )
}
