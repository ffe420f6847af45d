/*
 * Builds and owns everything one signed-in account needs while it stays the active login:
 * per-account disk storage, view models and controllers that are created on first use, and one
 * supervised coroutine scope that all of them share. Public actions first call isCurrent, which
 * requires the alive flag and a RuntimeOwner ticket that still reports this owner, so work from a
 * replaced login is dropped. Projection goes from selectTab, projectFromWorks or openProjection
 * into beginProjection, which launches BeginProjectionBlock; targetFor resolves the device and the
 * picker swaps the editor's connection. The only way to build a runtime is open, and close tears
 * it down in a fixed order.
 */
package vip.artpanda.android.app

import java.io.Closeable
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.auth.AccountProfile
import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.AuthViewModel
import vip.artpanda.android.firmware.AccountFirmwareRuntime
import vip.artpanda.android.firmware.AccountHotspotFirmwareRuntime
import vip.artpanda.android.firmware.FirmwareHotspotController
import vip.artpanda.android.firmware.FirmwareProfileController
import vip.artpanda.android.firmware.FirmwareUpgradeController
import vip.artpanda.android.inspiration.InspirationCacheScope
import vip.artpanda.android.inspiration.InspirationGalleryViewModel
import vip.artpanda.android.inspiration.InspirationImporter
import vip.artpanda.android.inspiration.SessionInspirationCatalog
import vip.artpanda.android.profile.AppLanguage
import vip.artpanda.android.profile.PersonalPage
import vip.artpanda.android.profile.ProfileViewModel
import vip.artpanda.android.projection.GeneratedArtworkCache
import vip.artpanda.android.projection.GeneratedArtworkStorage
import vip.artpanda.android.projection.ProjectionBleTarget
import vip.artpanda.android.projection.ProjectionDeviceFrameSender
import vip.artpanda.android.projection.ProjectionDeviceTarget
import vip.artpanda.android.projection.ProjectionDraftStorage
import vip.artpanda.android.projection.ProjectionDraftStore
import vip.artpanda.android.projection.ProjectionEditorController
import vip.artpanda.android.projection.ProjectionImageSelection
import vip.artpanda.android.projection.ProjectionNetworkException
import vip.artpanda.android.projection.ProjectionNetworkGate
import vip.artpanda.android.projection.ProjectionPreparedArtwork
import vip.artpanda.android.projection.ProjectionSelectionStorage
import vip.artpanda.android.projector.BluetoothFailure
import vip.artpanda.android.projector.DeviceCatalog
import vip.artpanda.android.projector.DeviceViewModel
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.PowerPhase
import vip.artpanda.android.projector.ProjectorHomeProjection
import vip.artpanda.android.projector.ProjectorProtocol
import vip.artpanda.android.projector.SelectedProjectorEdit
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.support.SessionSupportService
import vip.artpanda.android.support.SupportController
import vip.artpanda.android.support.SupportDraftStorage
import vip.artpanda.android.support.SupportImageCache
import vip.artpanda.android.support.SupportInboxStorage
import vip.artpanda.android.ui.MainTab
import vip.artpanda.android.works.AndroidPhotoMediaStore
import vip.artpanda.android.works.LocalPhotoLibrarySaver
import vip.artpanda.android.works.LocalProjectLibrary
import vip.artpanda.android.works.PhotoWritePermission
import vip.artpanda.android.works.ProjectImages
import vip.artpanda.android.works.ProjectItem
import vip.artpanda.android.works.ProjectLibraryViewModel
import vip.artpanda.android.works.ProjectOwner
import vip.artpanda.android.works.ProjectStorageScope
import vip.artpanda.android.works.SystemPhotoLibraryWriter

/**
 * The constructor is private, so instances come only from open, which also assigns draft before
 * returning. Every change to the shell state writes a copy of state.value into mutable.
 */
class AccountAppRuntime private constructor(
    parent: CoroutineScope,
    internal val services: ArtpandaApplication,
    private val auth: AuthViewModel,
    internal val ticket: RuntimeOwner,
    val storage: ProjectStorageScope,
    private val draftStorage: ProjectionDraftStorage,
    internal val selectionStorage: ProjectionSelectionStorage,
    private val galleryScope: InspirationCacheScope,
    private val generatedStorage: GeneratedArtworkStorage,
    private val session: AccountSession,
) : Closeable {
    val owner: ProjectOwner = ticket.owner
    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent cancels this
     * scope, while a failing child does not cancel its siblings. If the parent context has no Job,
     * the scope becomes a root.
     */
    internal val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    /**
     * Holds view models under string keys so that repeated lookups reuse one instance. close
     * closes all of them together.
     */
    private val models = SessionViewModels()
    internal val mutable = MutableStateFlow(AppShellState())
    internal val state: StateFlow<AppShellState> = mutable.asStateFlow()
    /**
     * One hotspot platform instance is passed both to DeviceViewModel and to the firmware
     * runtime's SSID source.
     */
    internal val hotspot = services.newHotspotPlatform()
    internal val library = LocalProjectLibrary(storage)
    /**
     * Selected photos are staged under the app cache directory in "selected-photos".
     */
    private val projectImages = ProjectImages(
        resolver = services.contentResolver,
        temporaryRoot = File(services.cacheDir, "selected-photos"),
    )
    private val photoPermission = PhotoWritePermission.system(
        context = services,
        currentOwner = PhotoPermissionOwnerCurrent(ticket),
    )
    /**
     * Photo export asks for write permission through photoPermission, writes through the system
     * media store, and stages files under "photo-export" in the cache directory.
     */
    private val photoSaver = LocalPhotoLibrarySaver(
        writer = SystemPhotoLibraryWriter(
            media = AndroidPhotoMediaStore(services.contentResolver),
            permission = PhotoSaveAwaiter(photoPermission),
        ),
        temporaryRoot = File(services.cacheDir, "photo-export"),
    )
    /**
     * The generated-artwork cache and the prepared-artwork store run on this runtime's scope and
     * are closed near the end of close.
     */
    private val generated = GeneratedArtworkCache(scope, generatedStorage)
    internal val prepared = ProjectionPreparedArtwork(scope, storage, generated)
    /**
     * Assigned once in open, which happens before open returns; signOut and close check
     * isInitialized before using it.
     */
    internal lateinit var draft: ProjectionDraftStore
    /**
     * Becomes false only in close, and that is also how close makes a second call return at once.
     */
    private var alive = true
    /**
     * Raised by every beginProjection and every closeEditor, so each open attempt gets its own
     * number and closing moves past it.
     */
    internal var presentationVersion = 0L
        private set
    /**
     * The editor's frame sender, its target and the authority captured with that target are all
     * cleared by closeEditor. currentTarget needs both target and targetAuthority.
     */
    internal var sender: ProjectionDeviceFrameSender? = null
    internal var target: ProjectionDeviceTarget? = null
    internal var targetAuthority: SelectedProjectorEdit? = null
    /**
     * Set when the user leaves the projector tab. projectFromWorks reuses it only while the same
     * session's captured authority is still accepted.
     */
    private var lastHomeEntry: ProjectorHomeProjection? = null
    private var lastHomeAuthority: SelectedProjectorEdit? = null
    /**
     * Each of these jobs is cancelled before a new one replaces it, or when the runtime closes.
     */
    private var tabChange: Job? = null
    private var opening: Job? = null
    /**
     * Kept as a Lazy so that close can skip a controller that was never created instead of
     * creating it only to close it.
     */
    private val supportResources = lazy {
        SupportController(
            parent = scope,
            owner = owner,
            currentOwner = SupportOwnerCurrent(ticket),
            service = SessionSupportService(services.repository, session),
            drafts = SupportDraftStorage(storage),
            inboxPersistence = SupportInboxStorage(storage),
            sessionExpired = SessionCheck(this),
            imageCache = SupportImageCache(storage),
        )
    }
    private val devicesLazy = lazy {
        // The "devices" key makes a second lookup return the same DeviceViewModel.
        // externalWritesBlocked is read again on every call, so a firmware session that starts
        // later takes effect right away.
        models.get(key = "devices", type = DeviceViewModel::class.java, create = {
            DeviceViewModel(
                session = session,
                auth = auth.state,
                transport = services.bluetooth,
                catalog = services.deviceCatalog,
                capabilities = services.wifiScanCapabilities,
                checkpoints = services.wifiTransactions,
                lan = services.projectorLan,
                phonePlatform = services.phoneWifi,
                hotspotPlatform = hotspot,
                hotspotHistory = services.hotspotHistory,
                wifiDevices = services.wifiDevices,
                candidates = DevicesWifiCandidates(services.wifiCandidates),
                selectedProjector = services.selectedProjector,
                externalWritesBlocked = { services.firmwareSession.blocksDeviceWrites },
                projectionModeLan = services.projectionModeLan,
                projectionModeNetwork = DevicesWifiSnapshot(services.projectionWifi),
                wifiRemovalTickets = services.wifiRemovalTickets,
            )
        })
    }
    private val profileLazy = lazy {
        // The profile and security values are a snapshot of the auth state taken when the model is
        // first created, not a live binding.
        models.get(key = "profile", type = ProfileViewModel::class.java, create = {
            ProfileViewModel(
                api = services.api,
                repository = services.repository,
                session = session,
                initialProfile = auth.state.value.profile,
                initialSecurity = auth.state.value.security,
                local = services.profileLocal,
                images = services.images,
            )
        })
    }
    /**
     * Created on first use. It passes this runtime to the target guard and the resolver, and
     * passes devices to the Wi-Fi hint probe.
     */
    internal val projectionNetwork by lazy {
        ProjectionNetworkGate(
            ProjectionWifiCurrent(services.projectionWifi),
            services.projectionLan,
            ProjectionTargetGuard(this),
            WifiHintProbe(devices),
            ProjectionNetworkResolver(this),
        )
    }
    /**
     * deviceBusy is true if any one of four checks holds: projection writes are blocked, the
     * workbench is shutting down, the power phase is WAITING, or an editor is open. For example,
     * an open editor alone makes it true.
     */
    private val firmwareResources = lazy {
        AccountFirmwareRuntime(
            parent = scope,
            services = services,
            owner = owner,
            currentOwner = FirmwareOwner(ticket),
            phoneSsid = FirmwareSsid(hotspot),
            deviceBusy = {
                devices.projectionWritesBlocked() ||
                    devices.workbenchPower.state.value.shuttingDown ||
                    devices.coordinator.power.state.value.snapshot.phase == PowerPhase.WAITING ||
                    state.value.editor != null
            },
        )
    }
    /**
     * Uses firmwareUpgradeBlocked in place of projection writes and has no power-phase check. The
     * other conditions match the firmware runtime above.
     */
    private val hotspotFirmwareResources = lazy {
        AccountHotspotFirmwareRuntime(
            parent = scope,
            services = services,
            owner = owner,
            currentOwner = HotspotOwnerCurrent(ticket),
            devices = devices,
            deviceBusy = { devices.firmwareUpgradeBlocked() || devices.workbenchPower.state.value.shuttingDown || state.value.editor != null },
        )
    }
    private val worksLazy = lazy { libraryModel(models) }
    private val galleryLazy = lazy { galleryModel(models) }
    /**
     * accept changes nothing unless an editor, a current target and an open picker all still
     * exist, so a result that arrives after the user has closed any of them is dropped.
     */
    private val imageSelection = lazy {
        ProjectionImageSelection<ProjectItem>(
            scope = scope,
            target = CurrentProjectionTarget(this),
            network = projectionNetwork,
            accept = { item, record ->
                val editor = state.value.editor
                val current = currentTarget()
                if (editor != null && current != null && state.value.picker != null) {
                    // target is replaced with the chosen Wi-Fi record before the editor is
                    // updated, so the connection given to the editor is built from the new route.
                    target = current.copy(wifi = record)
                    editor.updateConnection(target!!.editorConnection(wifiConnected = true, writesBlocked = devices.projectionWritesBlocked()))
                    editor.select(item)
                    // closePicker also cancels this selection and closes the picker's child
                    // models.
                    closePicker()
                }
            },
            failure = { error ->
                if (isCurrent()) {
                    // The two known exception types show their own messages; every other error
                    // gets one fixed message. A runtime that is no longer current shows nothing.
                    mutable.value = state.value.copy(
                        error = when (error) {
                            is ProjectionNetworkException -> error.message
                            is LanException -> error.message
                            else -> "暂时无法打开投图，请检查设备连接后重试。"
                        },
                    )
                }
            },
        )
    }

    val support: SupportController
        get() = supportResources.value
    /**
     * Each of these getters creates its object on first read. firmware and firmwareInstaller both
     * come from the same firmware runtime, so reading either one creates it.
     */
    internal val devices: DeviceViewModel
        get() = devicesLazy.value
    val profile: ProfileViewModel
        get() = profileLazy.value
    val firmware: FirmwareProfileController
        get() = firmwareResources.value.profile
    val firmwareInstaller: FirmwareUpgradeController
        get() = firmwareResources.value.installer
    internal val hotspotFirmware: FirmwareHotspotController
        get() = hotspotFirmwareResources.value.controller
    val works: ProjectLibraryViewModel
        get() = worksLazy.value
    val gallery: InspirationGalleryViewModel
        get() = galleryLazy.value

    fun deactivateProfile() {
        // preserveNavigation is true only on the DEVICE_UPDATE page while an install is busy.
        // Because && short-circuits, the installer, and with it the firmware runtime, is read only
        // when that page is showing.
        profile.deactivate(preserveNavigation = profile.state.value.navigation.current == PersonalPage.DEVICE_UPDATE && firmwareInstaller.state.value.phase.busy)
    }

    /**
     * Takes the store as a parameter so that the main tabs and each picker session get separate
     * instances under the same "works" key.
     */
    private fun libraryModel(store: SessionViewModels) = store.get(key = "works", type = ProjectLibraryViewModel::class.java, create = {
        ProjectLibraryViewModel(
            library = library,
            currentOwner = LibraryOwnerCurrent(ticket),
            images = projectImages,
            photoSaver = photoSaver,
            photoPermission = photoPermission,
        )
    })

    /**
     * Works like libraryModel but under the "gallery" key. Imported images are normalized through
     * the same projectImages used by the library.
     */
    private fun galleryModel(store: SessionViewModels) = store.get(key = "gallery", type = InspirationGalleryViewModel::class.java, create = {
        InspirationGalleryViewModel(
            catalog = SessionInspirationCatalog(services.repository, session, services.inspirationImages, galleryScope),
            cache = services.inspirationImages,
            cacheScope = galleryScope,
            currentOwner = GalleryOwner(ticket),
            artwork = services.inspirationArtwork,
            importer = InspirationImporter(
                cache = services.inspirationImages,
                scope = galleryScope,
                library = library,
                normalize = NormalizeProjectImage(projectImages),
            ),
            photoSaver = photoSaver,
        )
    })

    fun isCurrent(): Boolean = alive && ticket.current() == owner

    /**
     * Returns null if either field is missing, if the runtime is no longer current, or if the
     * selected projector no longer accepts the authority captured with the target.
     */
    internal fun currentTarget(): ProjectionDeviceTarget? {
        val selected = target ?: return null
        val authority = targetAuthority ?: return null
        return selected.takeIf { isCurrent() && services.selectedProjector.accepts(authority) }
    }

    /**
     * Ignored while an editor is open or a projection is opening. Because any pending change is
     * cancelled first, only the last of several quick taps takes effect.
     */
    fun selectTab(next: MainTab) {
        if (!isCurrent() || state.value.editor != null || state.value.opening) {
            return
        }
        tabChange?.cancel()
        tabChange = scope.launch {
            // The home projection is captured only when leaving the projector tab, which lets a
            // later projectFromWorks reuse it.
            if (state.value.selected == MainTab.PROJECTOR && next != MainTab.PROJECTOR) {
                // Any failure other than cancellation becomes null, so the tab still switches even
                // if no home projection can be prepared.
                lastHomeEntry = try {
                    devices.prepareHomeProjection()
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so that a newer selectTab, which cancels this job,
                    // stops it here.
                    throw exception
                } catch (_: Exception) {
                    null
                }
                lastHomeAuthority = services.selectedProjector.capture(owner.session)
            }
            // Both checks run after the suspension above, so a cancelled job or a changed login
            // never writes the new tab.
            ensureActive()
            ticket.requireCurrent()
            mutable.value = state.value.copy(selected = next)
        }
    }

    fun canProjectFromWorks(): Boolean = isCurrent() && !state.value.opening && !devices.projectionWritesBlocked()

    /**
     * Goes through the same guard as canProjectFromWorks, so the UI check and the action cannot
     * disagree.
     */
    fun projectFromWorks(item: ProjectItem) {
        if (!canProjectFromWorks()) {
            return
        }
        // A saved entry from another session, or one whose authority is no longer accepted, turns
        // into a null request; the projection then starts with no remembered device.
        val request = lastHomeEntry?.takeIf { entry ->
            val authority = lastHomeAuthority
            entry.accountSession == owner.session &&
                authority != null &&
                services.selectedProjector.accepts(authority)
        }
        beginProjection(request = request, item = item)
    }

    /**
     * A request carrying any other account session is dropped without a message.
     */
    fun openProjection(request: ProjectorHomeProjection, item: ProjectItem? = null) {
        if (request.accountSession == owner.session) {
            beginProjection(request = request, item = item)
        }
    }

    /**
     * Prefers a stored Wi-Fi record for the remembered device. Each disk read runs on IO and is
     * followed by a ticket check, because the login can change while it runs.
     */
    internal suspend fun rememberedProjection(): ProjectorHomeProjection? {
        val remembered = withContext(Dispatchers.IO) {
            services.selectedProjector.snapshot(owner.session)
        } ?: return null
        ticket.requireCurrent()
        val wifi = withContext(Dispatchers.IO) {
            services.wifiDevices.forDevice(owner.session, remembered.deviceId)
        }
        ticket.requireCurrent()
        if (wifi != null) {
            return ProjectorHomeProjection(owner.session, remembered.name, wifi = wifi)
        }
        val filament = devices.coordinator.liveConnection.value
        // Falls back to the live Bluetooth link only if that link is connected and its id matches.
        // The verified id takes precedence over the saved one: if verifiedDeviceId is null and
        // savedDeviceId equals the remembered id, the Bluetooth projection is returned.
        if (filament != null && filament.link.connected.value && (filament.verifiedDeviceId ?: filament.savedDeviceId) == remembered.deviceId) {
            return ProjectorHomeProjection(owner.session, remembered.name, bluetooth = filament.context)
        }
        return null
    }

    private fun beginProjection(request: ProjectorHomeProjection?, item: ProjectItem?) {
        // opening is set to true before the launch, so repeated taps are turned away by this guard
        // until the attempt ends or closeEditor resets it.
        if (!isCurrent() || state.value.opening || state.value.editor != null) {
            return
        }
        val sequence = ++presentationVersion
        mutable.value = state.value.copy(opening = true, error = null)
        opening = scope.launch { BeginProjectionBlock(item, this@AccountAppRuntime, request, sequence)(this) }
    }

    internal suspend fun targetFor(request: ProjectorHomeProjection): ProjectionDeviceTarget {
        ticket.requireCurrent()
        if (devices.projectionWritesBlocked()) {
            throw LanException(LanError.BUSY)
        }
        // If the request names a Bluetooth context, the live connection must be the same context
        // and still connected; otherwise a BluetoothFailure ends the attempt.
        val liveBluetooth = request.bluetooth?.let { expected ->
            devices.coordinator.liveConnection.value
                ?.takeIf { it.context == expected && it.link.connected.value }
                ?: throw BluetoothFailure("设备连接已变化，请重新连接后再试。")
        }
        // The id comes from the request's Wi-Fi identity first, then the live link's verified id,
        // then its saved id.
        var deviceId = request.wifi?.identity?.deviceId ?: liveBluetooth?.verifiedDeviceId ?: liveBluetooth?.savedDeviceId
        // The projector is queried only when no id is known and a live link exists. The
        // coordinator must confirm the answer against that link, or the target counts as changed.
        if (deviceId == null && liveBluetooth != null) {
            // Ask the connected projector for its identifier over Bluetooth.
            val identityBytes = liveBluetooth.link.exchange(16, responseCommand = 144)
            val identity = ProjectorProtocol.deviceIdentifier(identityBytes)
            ticket.requireCurrent()
            if (!devices.coordinator.confirmIdentity(liveBluetooth.context, identity)) {
                throw LanException(LanError.TARGET_CHANGED)
            }
            deviceId = identity
        }
        deviceId = deviceId ?: throw LanException(LanError.INVALID_IDENTITY)
        // The Wi-Fi record and the selected-projector snapshot are read together in one IO switch
        // and then checked against the ticket.
        val (wifi, selected) = withContext(Dispatchers.IO) {
            services.wifiDevices.forDevice(owner.session, deviceId) to services.selectedProjector.snapshot(owner.session)
        }
        ticket.requireCurrent()
        // The selected snapshot counts only when it describes this same device id, so its name and
        // peer are never borrowed from another projector.
        val selectedIdentity = selected?.takeIf { it.deviceId == deviceId }
        val catalog = devices.coordinator.state.value.catalog.devices.firstOrNull { it.deviceId == deviceId }
        // The address comes from the live link first, then the catalog, then the selected peer.
        // Only a value that DeviceCatalog.validAddress accepts becomes verifiedAddress; otherwise
        // it is null.
        val address = liveBluetooth?.device?.address
            ?: catalog?.address
            ?: selectedIdentity?.peer
        // The name follows the same order as the address and ends with the request's own name, so
        // a name is always present.
        val name = liveBluetooth?.device?.name ?: catalog?.name ?: selectedIdentity?.name ?: request.name
        return ProjectionDeviceTarget(
            deviceId = deviceId,
            wifi = request.wifi ?: wifi,
            bluetooth = ProjectionBleTarget(
                deviceId = deviceId,
                name = name,
                verifiedAddress = address?.takeIf { DeviceCatalog.validAddress(it) },
            ),
        )
    }

    /**
     * saveGuarded receives a check that the current target still has this device id. After saving,
     * that check runs again before the in-memory target takes the new route, because the target
     * can change while the IO runs.
     */
    internal suspend fun rememberRoute(record: WifiDeviceRecord) {
        ticket.requireCurrent()
        val saved = withContext(Dispatchers.IO) {
            services.wifiDevices.saveGuarded(owner.session, record) {
                currentTarget()?.deviceId == record.identity.deviceId
            }
        }
        ticket.requireCurrent()
        if (saved && currentTarget()?.deviceId == record.identity.deviceId) {
            target = target?.copy(wifi = record)
        }
    }

    /**
     * Runs only while an editor is open and no picker is showing. The picker gets its own child
     * model store, so the tabs' works and gallery state stays as it was.
     */
    fun showPicker() {
        if (!isCurrent() || state.value.editor == null || state.value.picker != null) {
            return
        }
        val children = SessionViewModels()
        try {
            mutable.value = state.value.copy(
                picker = ProjectionPickerSession(
                    models = children,
                    works = libraryModel(children),
                    gallery = galleryModel(children),
                ),
            )
        } catch (_: Exception) {
            // If creating the picker fails, the partly built child models are closed and an error
            // is shown in place of the picker.
            children.close()
            mutable.value = state.value.copy(error = "暂时无法读取作品，请重试。")
        }
    }

    fun closePicker() {
        // The selection is cancelled only if it already exists, so closing the picker never
        // creates it.
        if (imageSelection.isInitialized()) {
            imageSelection.value.cancel()
        }
        state.value.picker?.close()
        mutable.value = state.value.copy(picker = null)
    }

    fun selectArtwork(item: ProjectItem) {
        // Archived items, and calls made while no editor or picker is open, are ignored.
        if (!isCurrent() || item.archivedAt != null || state.value.editor == null || state.value.picker == null) {
            return
        }
        imageSelection.value.select(item)
    }

    fun closeEditor() {
        // The version is raised first so that any opening still running is out of date, and then
        // that job is cancelled. Every later step accepts missing values, so the call also works
        // when nothing is open.
        presentationVersion += 1
        opening?.cancel()
        opening = null
        closePicker()
        state.value.editor?.close()
        sender?.close()
        sender = null
        target = null
        targetAuthority = null
        mutable.value = state.value.copy(editor = null, opening = false)
    }

    fun dismissError() {
        mutable.value = state.value.copy(error = null)
    }

    /**
     * Besides passing the profile to auth, sets the app language from the profile's language
     * field.
     */
    fun acceptProfile(value: AccountProfile) {
        if (!isCurrent()) {
            return
        }
        auth.acceptProfile(value, owner.session)
        services.settings.setLanguage(AppLanguage.from(value.language))
    }

    fun checkSession() {
        if (isCurrent()) {
            auth.checkSession(owner.session)
        }
    }

    fun signOut() {
        if (!isCurrent()) {
            return
        }
        // Transfers are cancelled and the draft and editor are flushed before signing out.
        // isCurrent is checked again afterwards because the runtime may have closed during the
        // flushes.
        scope.launch {
            state.value.editor?.cancelTransfers()
            if (::draft.isInitialized) {
                draft.flushPersistence()
            }
            state.value.editor?.flush()
            if (isCurrent()) {
                auth.signOut()
            }
        }
    }

    /**
     * Returns only after the scope's cancelled children have finished and the project library
     * reports idle.
     */
    suspend fun awaitClosed() {
        close()
        scope.coroutineContext[Job]?.join()
        library.awaitIdle()
    }

    /**
     * Marks itself dead and deactivates the ticket before closing anything. Lazy resources are
     * closed only if they were created, and the scope is cancelled last, so the jobs started
     * during teardown are cancelled as well.
     */
    override fun close() {
        if (!alive) {
            return
        }
        alive = false
        ticket.active = false
        closeEditor()
        tabChange?.cancel()
        if (firmwareResources.isInitialized()) {
            firmwareResources.value.close()
        }
        if (hotspotFirmwareResources.isInitialized()) {
            hotspotFirmwareResources.value.close()
        }
        if (supportResources.isInitialized()) {
            supportResources.value.close()
        }
        if (::draft.isInitialized) {
            draft.close()
        }
        photoPermission.cancel(owner)
        models.close()
        prepared.close()
        generated.close()
        scope.cancel()
    }

    companion object {
        suspend fun open(
            parent: CoroutineScope,
            services: ArtpandaApplication,
            auth: AuthViewModel,
            owner: ProjectOwner,
        ): AccountAppRuntime {
            // Fails with CancellationException unless the auth session still matches the owner's
            // session id and account id.
            val sessionOwner = auth.state.value.session
                ?.takeIf { it.id == owner.session && it.accountId == owner.account }
                ?: throw CancellationException("Login changed")
            val ticket = RuntimeOwner(owner, auth.state)
            var runtime: AccountAppRuntime? = null
            try {
                // Account data lives under "Accounts" in the no-backup files directory and is
                // loaded on IO before the ticket is checked again.
                val root = File(services.noBackupFilesDir, "Accounts")
                val disk = withContext(Dispatchers.IO) {
                    loadAccountDisk(root, owner, ticket, services)
                }
                ticket.requireCurrent()
                runtime = AccountAppRuntime(
                    parent,
                    services,
                    auth,
                    ticket,
                    disk.works,
                    disk.draft,
                    disk.selected,
                    disk.gallery,
                    disk.generated,
                    sessionOwner,
                )
                // draft must be assigned here, before anything reads it. Reading devices right
                // after creates the DeviceViewModel before open returns.
                runtime.draft = ProjectionDraftStore.open(runtime.scope, runtime.draftStorage, OpenOwnerSource(ticket))
                runtime.devices
                currentCoroutineContext().ensureActive()
                ticket.requireCurrent()
                return runtime
            } catch (exception: Exception) {
                ticket.active = false
                runtime?.close()
                throw exception
            }
        }
    }
}
