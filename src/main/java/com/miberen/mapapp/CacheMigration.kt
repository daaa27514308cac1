/*
 * Defines a cache migration step. It can describe itself, check a cache root directory and return
 * a `MigrationStatus`, and report whether migration is needed, available or read-only.
 * `ProviderLabel` pairs a public name with an internal name, and the internal name defaults to the
 * public name when it is not given.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.io.File

interface CacheMigration {
    enum class MigrationStatus {
        Ok, Warn, Error;

        /**
         * Each constant maps to text that matches its own name exactly.
         */
        override fun toString(): String {
            return when (this) {
                Ok -> "Ok"
                Warn -> "Warn"
                Error -> "Error"
            }
        }
    }

    class ProviderLabel(
        private val publicName: String,
        private val internalName: String = publicName
    ) {
        fun getInternalName(): String {
            return internalName
        }

        fun getPublicName(): String {
            return publicName
        }

        companion object
    }

    fun getDescription(ctx: Context): String

    /**
     * @param cacheRootDir the cache root dir
     * @return [MigrationStatus]
     */
    fun check(ctx: FragmentActivity, cacheRootDir: File): MigrationStatus

    fun getResultMessage(success: Boolean): Int

    fun needsMigration(): Boolean

    fun isReadOnly(): Boolean

    fun isAvailable(): Boolean

    fun getName2(ctx: Context): String
}
