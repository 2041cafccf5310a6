package net.zalledor.shared.manager

/**
 * The leave and swap action queues; [swapsForbidden] marks that swaps can't be approved here.
 */
data class ManagerQueues(
    val leave: List<LeaveCase>,
    val swaps: List<SwapCase>,
    val swapsForbidden: Boolean,
)
