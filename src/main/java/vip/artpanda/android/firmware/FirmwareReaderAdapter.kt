/*
 * Adapts a LAN HTTP transport into a FirmwareContentTransport by handing over only its
 * readFirmwareContent method reference.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.ProjectorLanHttpTransport

internal fun firmwareReader(transport: ProjectorLanHttpTransport): FirmwareContentTransport =
    FirmwareContentTransport(transport::readFirmwareContent)
