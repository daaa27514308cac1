package com.miberen.mapapp.ui

/**
 * Implemented by UI elements that can be "selected".
 */
interface Selectable
