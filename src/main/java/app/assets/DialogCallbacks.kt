package app.assets

/** One dialog's callbacks. */
class DialogCallbacks(
  val onConfirm: () -> Unit,
  val onDismiss: () -> Unit,
)
