package clustering

/**
 * The outcome of a clustering pass: the items grouped into clusters.
 */
class ClusterResult<T>(val clusters: List<List<T>>)
