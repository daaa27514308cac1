package com.miberen.mapapp

/**
 * The projection registry that the app config hands out as its data store.
 */
typealias FieldFormatter = ProjTransformer
