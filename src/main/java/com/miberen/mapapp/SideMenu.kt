package com.miberen.mapapp

/**
 * A side menu that a flavour can add to an activity.
 */
interface SideMenu
