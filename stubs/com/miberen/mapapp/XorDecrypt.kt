// Stand-in for the project's missing string decoder. The flavour's feature provider
// (ServerTileLayer) keeps its product ids and store key encoded; by the team's rules they stay
// encoded: this stand-in decodes nothing and hands the text back as it is. With it, no purchase
// signature can be verified, so the app answers "not paid".
package com.miberen.mapapp

/** Returns [encoded] unchanged; [key] is ignored. */
@Suppress("UNUSED_PARAMETER")
fun xorDecrypt(encoded: String, key: String): String = encoded
