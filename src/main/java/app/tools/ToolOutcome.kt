/*
 * Pairs a tool call's status with the response the loop passes on.
 */
package app.tools

import com.altatix.ai.agent.ToolStatus

class ToolOutcome(
    val status: ToolStatus,
    val output: ToolResponse,
) {
    /**
     * Only SUCCESS counts; every other status is a failure.
     */
    val isSuccess: Boolean
        get() = status == ToolStatus.SUCCESS
}
