package app.layers

/**
 * The stores are singletons that outlive each test's application: close them, as a restore does,
 * so the next get opens them on this test's application and its empty databases.
 */
fun reopenStores() {
    WaypointStore.factory.closeDatabase()
    TrackRepository.factory.closeDatabase()
    RouteStore.factory.closeDatabase()
}
