package vip.artpanda.android.app

import java.io.File
import kotlinx.coroutines.CoroutineScope
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.works.ProjectOwner

/** Opens the storage of one account; the work is OpenDisk's. */
internal suspend fun CoroutineScope.loadAccountDisk(
    root: File,
    owner: ProjectOwner,
    ticket: RuntimeOwner,
    services: ArtpandaApplication,
): AccountDisk = OpenDisk(root, owner, ticket, services)(this)
