package app.themes

/**
 * Common base of the sources (stores) a flavour can add; [ThemeSource] narrows it to themes.
 */
interface BaseSource
