package ru.alneria.sdk.map

/**
 * Options used to create new [ClusterObject].
 *
 * @property attributes Custom attributes set to each aggregated object.
 * @property userData Optional user data attached to the cluster.
 */
data class ClusterOptions(
  val attributes: kotlin.collections.Map<String, AttributeValue>,
  val userData: Any? = null
) {
  companion object
}
