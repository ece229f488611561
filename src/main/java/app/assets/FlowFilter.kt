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
}
