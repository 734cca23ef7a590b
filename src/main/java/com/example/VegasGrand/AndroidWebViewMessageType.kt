/*
 * Maps each WebView message kind to the string value carried in that message.
 */
package com.example.VegasGrand

enum class AndroidWebViewMessageType(public val value: String) {
    SaveFile(value = "save-file"),
    GeoEnable(value = "geo-enable"),
    PasteFromClipboard(value = "paste-from-clipboard"),
    PickContact(value = "pick-contact"),
    ContactList(value = "contact-list");
}
