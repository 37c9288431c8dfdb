package mivotro.core.link

/**
 * Transport kinds. [bulk] marks links that can carry bulk transfers.
 */
enum class LinkKind(val bulk: Boolean) {
    /**
     * Only BLE_L2CAP, WIFI_SOCKET and SIM are marked bulk-capable.
     */
    BLE_GATT(bulk = false),
    BLE_L2CAP(bulk = true),
    WIFI_AWARE_MSG(bulk = false),
    WIFI_SOCKET(bulk = true),
    LORA(bulk = false),
    ACOUSTIC(bulk = false),
    QR(bulk = false),
    SIM(bulk = true),
}
