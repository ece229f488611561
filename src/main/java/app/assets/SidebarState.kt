package app.assets

/**
 * Shared through sidebarStateLocal rather than passed as parameters.
 */
public class SidebarState(
  public val items: List<FlowItem2>,
  public val labels: Map<String, String>,
  public val tags: List<String>,
  public val onAction: () -> Unit,
)
