package ru.belrelix.tenvault

import android.app.Application
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * The host's part of a start under Robolectric, shared by the start command and the tests: the
 * device's AndroidKeyStore (stubs/keystore), the update check pointed at the stand-in server on
 * this machine, and the app's declared androidx.startup provider, which Android runs before any
 * activity and Robolectric doesn't. A new process starts with no
 * WorkManager and a closed store and vault, so the singletons that outlive a test are reset.
 */
class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreStandIn.install()
        System.setProperty("tenvault.update.url", StubServer.url + "/android/latest.json")
        restartProcess()
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
    }

    companion object {
        /** What a new process of the app would not keep. */
        fun restartProcess() {
            VaultStore.close()
            VaultEngine.lock()
            PairLink.pending = null
        }
    }
}

/** Robolectric runner that leaves the JNA binding uninstrumented (JNA rejects the added field). */
class HostRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotInstrumentPackage("uniffi.tenvault_ffi")
            .build()
}
