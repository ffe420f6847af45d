/*
 * Builds a FirmwareContentTransport around the given transport's readFirmwareContent function, so
 * only that single read is exposed.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.ProjectorLanHttpTransport

internal fun firmwareReaderFor(transport: ProjectorLanHttpTransport): FirmwareContentTransport =
    FirmwareContentTransport(transport::readFirmwareContent)
