package ru.belrelix.tenvault

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import ru.belrelix.tenvault.ui.TenVaultApp
import ru.belrelix.tenvault.ui.TenVaultTheme

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pairing-link tenvault://pair/<json> — взять с первого интента.
        PairLink.accept(intent?.dataString)

        // Фоновый периодический пинг агента через WorkManager.
        scheduleAgentPolling()

        // Защита экрана на всем приложении:
        // запрет скриншотов и записи, содержимое не видно в списке задач.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        
        // Инициализация хранилища
        VaultEngine.init(applicationContext)
        
        enableEdgeToEdge()
        setContent {
            TenVaultTheme {
                TenVaultApp()
            }
        }
    }

    // Пейринг по ссылке при уже работающей задаче.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        PairLink.accept(intent.dataString)
    }

    /** Периодический пинг (≥15 min). Уникальная работа — не плодится. */
    private fun scheduleAgentPolling() {
        val request = PeriodicWorkRequestBuilder<AgentPollWorker>(
            15, TimeUnit.MINUTES,
        ).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "tenvault_agent_poll",
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }
}
