/*
 * Drives the projection editor end to end against a projector process started through StandIn,
 * which stores each frame it receives in a temp directory. A single-thread dispatcher runs the
 * editor, its live sync and every onMain call from the test, so the test reads state on the thread
 * that updates it. Each test opens an editor, writes a solid-colour JPEG into the works directory
 * and selects it. It then polls the editor state with until(), which also turns the Robolectric
 * main looper, and finally samples the centre pixel of the frame the projector last stored.
 */
package vip.artpanda.android.projection

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.SocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vip.artpanda.android.StandIn
import vip.artpanda.android.projector.AndroidBluetoothTransport
import vip.artpanda.android.projector.ProjectorBleStandIn
import vip.artpanda.android.projector.PhoneNetworkStandIn
import vip.artpanda.android.projector.ProjectorLanClient
import vip.artpanda.android.projector.ProjectorLanControl
import vip.artpanda.android.projector.ProjectorLanHttpTransport
import vip.artpanda.android.projector.ProjectorLanIdentity
import vip.artpanda.android.projector.ProjectorScannerShadow
import vip.artpanda.android.projector.ProjectorSessionCommands
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.projector.WifiDeviceStore
import vip.artpanda.android.works.ProjectItem
import vip.artpanda.android.works.ProjectOwner
import vip.artpanda.android.works.ProjectStorageScope

/**
 * Live projection to the stand-in projector (stubs/projector/server.py, its Bluetooth side through
 * ProjectorBleStandIn): sender, uploaders, live sync and editor built as app/BeginProjectionBlock
 * builds them, the LAN client pointed at the stand-in by the setting artpanda.projector.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ProjectorScannerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProjectionLiveJobsTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val owner = ProjectOwner("session", UUID.randomUUID().toString())
    /**
     * This device id is shared by the Wi-Fi identity, the BLE target and the uploaders' id
     * lambdas, so every path addresses the same projector.
     */
    private val id = "A1B2C3D4E5F6"
    /**
     * The projector receives this directory through --data, and shown() reads last-frame.jpg from
     * it.
     */
    private val frames = Files.createTempDirectory("frames").toFile()
    private val projector = StandIn("projector", "--data", frames.path)
    /**
     * This one thread acts as the main thread for the editor graph and for onMain.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * The SupervisorJob keeps one failed child from cancelling the editor's other jobs, and stop()
     * cancels them all at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + main)
    private val root = File(context.noBackupFilesDir, "Accounts")
    private val works = ProjectStorageScope.capture(root, owner) { owner }
    private val commands = ProjectorSessionCommands(main)
    /**
     * Install runs during construction, so the target below can already take the BLE name and
     * address.
     */
    private val ble = ProjectorBleStandIn(context, projector.port).install()
    private val target = ProjectionDeviceTarget(
        id,
        WifiDeviceRecord(ProjectorLanIdentity("HC15B200", "YM-D4E5F6", id), "YM-D4E5F6", "192.168.1.20"),
        ProjectionBleTarget(id, ble.name, ble.address),
    )

    /**
     * This runs after the field initializers, so the projector port is known. The property has to
     * be set before open() builds the LAN path that the class comment says reads it. The Bluetooth
     * permissions are granted here so the BLE uploader and connection can scan and connect.
     */
    init {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        System.setProperty("artpanda.projector", "127.0.0.1:${projector.port}")
    }

    @After
    fun stop() {
        // The scope is cancelled before its dispatcher is closed, so no coroutine is left
        // dispatching onto a closed executor.
        scope.cancel()
        main.close()
        System.clearProperty("artpanda.projector")
        projector.close()
    }

    /**
     * Blocks the test thread until the block has run on main, and returns its result.
     */
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T = runBlocking { withContext(main, block) }

    // The device's side of removal as app/ProjectionDeviceRecognizer reaches it: the projector's
    // LAN control over the phone's Wi-Fi network (PhoneNetworkStandIn routes it to the stand-in).
    private val lanControl by lazy {
        // This is built lazily, on its first use through showConnectionPage. It joins the phone to
        // the Artpanda-Home network, whose socket factory then carries the LAN control traffic to
        // the projector's port.
        val network = PhoneNetworkStandIn(context, projector.port).install().join("Artpanda-Home", "192.168.1.20")
        // The store is activated for this session and account before the target's Wi-Fi record is
        // saved into it.
        val store = WifiDeviceStore(File(context.noBackupFilesDir, "wifi")).apply {
            activate(owner.session, owner.account)
            save(owner.session, target.wifi!!)
        }
        ProjectorLanControl(owner.session, store, ProjectorLanClient(ProjectorLanHttpTransport { network.socketFactory }), { null }, { emptyList() }, SystemClock::elapsedRealtime)
    }

    /**
     * The graph is built on main, and setActive(true) is called before the editor is returned, so
     * it is already active when a test selects artwork.
     */
    private fun open(): ProjectionEditorController = onMain {
        // One prepared-artwork instance feeds both the sender, through prepared::jpeg, and the
        // editor.
        val prepared = ProjectionPreparedArtwork(scope, works, GeneratedArtworkCache(scope, GeneratedArtworkStorage.capture(works)))
        // The LAN uploader uses default sockets. The BLE uploader and connection form the path
        // that retryFallsBackToBluetooth switches to.
        val sender = ProjectionDeviceFrameSender(
            owner, { owner }, { target }, { false }, prepared::jpeg,
            ProjectionLanUploader(owner, ProjectionLanHttpClient({ SocketFactory.getDefault() }), { owner }, { id }, { null }, { false }),
            ProjectionBleUploader(owner, { owner }, { id }, { false }),
            ProjectionBleConnection(owner, { owner }, { target.bluetooth }, { false }, AndroidBluetoothTransport(context)),
            { },
        )
        // showConnectionPage accepts a request only when the id matches this target.
        ProjectionEditorController.open(
            scope,
            ProjectionDraftStore.open(scope, ProjectionDraftStorage.capture(root, owner, { owner }), { owner }),
            ProjectionSelectionStorage.capture(root, owner, { owner }),
            works,
            prepared,
            ProjectionLiveSyncController(scope, owner, { owner }, sender),
            { owner },
            target.editorConnection(wifiConnected = true),
            showConnectionPage = { id -> lanControl.showConnectionQr(target.wifi!!) { target.deviceId == id } },
            commands = commands,
        ).also { it.setActive(true) }
    }

    private fun project(editor: ProjectionEditorController, color: Int) {
        // The image is 64 by 48 and filled with one colour, so any sampled pixel of the projected
        // frame should show that colour.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // Each call gets a fresh file name, so each selection points at its own file.
        val name = "${UUID.randomUUID().toString().uppercase()}.jpg"
        // The image is written as JPEG at quality 90 through the works store's atomic write.
        works.atomicWrite(File(works.directory, name), ByteArrayOutputStream().also {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray())
        onMain { editor.select(ProjectItem(title = "个人作品 1", type = "导入图片", imageFilename = name)) }
    }

    /**
     * Polls the editor state on main until the check holds, for up to 40 seconds.
     */
    private fun until(what: String, editor: ProjectionEditorController, check: (ProjectionEditorState) -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!check(onMain { editor.state.value })) {
            // Kotlin's check throws IllegalStateException, and the message lists the live status,
            // the removal flag, the operation error and the status title seen at the timeout.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${onMain { editor.state.value.let { listOf(it.live.status, it.removing, it.operationError, it.statusTitle) } }}" }
            // The Bluetooth stand-in answers on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The short sleep gives the socket and projector threads time between turns of the
            // looper.
            Thread.sleep(10)
        }
    }

    /**
     * The file is re-read and decoded on each call, so it always shows the newest stored frame.
     */
    private fun shown(): Bitmap = File(frames, "last-frame.jpg").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test
    fun theFrameFollowsTheArtworkOverWifiAndTheScreenCanBeCleared() {
        val editor = open()
        project(editor, Color.RED)
        until("the frame confirmed", editor) { it.live.status == ProjectionLiveStatus.CONFIRMED }
        // The stored frame is 640 wide, ten times the 64-pixel source.
        assertEquals(640, shown().width)
        // The thresholds of above 150 and below 40 on the 0 to 255 scale leave room for JPEG loss.
        assertTrue(Color.red(shown().getPixel(320, 240)) > 150)
        onMain { editor.clearScreen() }
        until("the screen cleared", editor) { it.statusTitle == "已清屏" }
        assertTrue(Color.red(shown().getPixel(320, 240)) < 40)
        // An edit after clearing projects again.
        onMain { editor.selectTool(ProjectionEditorTool.ROTATION) }
        until("the frame confirmed again", editor) { it.live.status == ProjectionLiveStatus.CONFIRMED }
        assertTrue(Color.red(shown().getPixel(320, 240)) > 150)
    }

    @Test
    fun retryFallsBackToBluetooth() {
        val editor = open()
        project(editor, Color.GREEN)
        // Waits for the artwork to be prepared, so the retry has an image to send.
        until("the artwork", editor) { it.preparedImage != null }
        // The test waits on both conditions below: the draft transport turning to BLUETOOTH and a
        // confirmed frame.
        onMain { editor.retry(bluetoothFallback = true) }
        until("the frame confirmed over Bluetooth", editor) {
            it.draft.values.selectedTransport == ProjectionDraftTransport.BLUETOOTH && it.live.status == ProjectionLiveStatus.CONFIRMED
        }
        assertTrue(Color.green(shown().getPixel(320, 240)) > 150)
    }

    @Test
    fun aProjectionCancelCommandStopsTheTransfer() {
        val editor = open()
        project(editor, Color.BLUE)
        // The cancel has to arrive while a transfer is in flight, either WAITING or SENDING.
        until("sending", editor) { it.live.status in setOf(ProjectionLiveStatus.WAITING, ProjectionLiveStatus.SENDING) }
        // Exactly one active session is counted as cancelled.
        assertEquals(1, onMain { commands.cancelProjectionTransfers(owner.session) }.cancelledActiveSessionCount)
        until("paused", editor) { it.live.status == ProjectionLiveStatus.PAUSED }
    }

    @Test
    fun removingTheImageReturnsTheDeviceToItsQrCode() {
        val editor = open()
        project(editor, Color.RED)
        until("the frame confirmed", editor) { it.live.status == ProjectionLiveStatus.CONFIRMED }
        onMain {
            // Removal takes two steps: a request, then a confirmation.
            editor.requestRemoval()
            editor.confirmRemoval()
        }
        until("the image removed", editor) { it.statusTitle == "已移除图片" }
        assertTrue(onMain { !editor.state.value.hasArtwork && editor.state.value.operationError == null })
        // projector.lines holds the projector's output, and a qr_wifi_join line there shows the
        // connection page reached the device through lanControl.
        assertTrue(projector.lines.any { "qr_wifi_join" in it })
    }
}
