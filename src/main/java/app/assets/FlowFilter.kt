package app.assets

public class FlowFilter(
  val name: String,
  val includedTags: Set<String>,
  val excludedTags: Set<String>,
  val statuses: Set<String>,
) {
  /**
   * True for any non-empty name, including whitespace only.
   */
  val hasName: Boolean get() = name.isNotEmpty()

  /** buildTreeModel passes the ids of the matching units, scenarios and chains in the three sets. */
  val items: Set<String> get() = includedTags
  val anchor: Set<String> get() = includedTags
  val activeKey: Set<String> get() = excludedTags
  val matchingIds: Set<String> get() = excludedTags
  val selectedKey: Set<String> get() = statuses
  val isFiltering: Boolean get() = hasName
  val isActive: Boolean get() = hasName

  fun filterText() = name
}
