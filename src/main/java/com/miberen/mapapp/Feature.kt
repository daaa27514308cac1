package com.miberen.mapapp

/**
 * Extra settings of a layer, stored as JSON in the layer database.
 */
abstract class Feature {

    abstract fun toJson(): String
}
