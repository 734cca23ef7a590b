package com.example.VegasGrand

/**
 * Outcome of the update dialog, one value per button.
 */
enum class VersionDialogResult {
    VDR_YES_INSTALL,
    VDR_NOT_NOW,
    VDR_SKIP_VERSION,

}
