package settings

/**
 * Extra settings that a flavour can add to the app.
 */
interface SettingsHelper
