package pt.cubo.access.ui

import pt.cubo.access.device.FingerprintReader
import pt.cubo.access.device.FingerprintResult

/** Reads one finger scan; any reader exception becomes a failure result. */
internal suspend fun fingerStepRead(reader: FingerprintReader): FingerprintResult =
    runCatching { reader.identify(10_000L) }
        .getOrElse { FingerprintResult.Failed(t("finger_no_reader")) }
