/*
 * Builds the results given in place of a call the loop could not run: an unreadable call is
 * REFUSED, and a timeout is FAILED, or UNKNOWN when the tool mutates. For example, a read-only
 * tool named slow that is stopped at 50 ms yields "slow was stopped after 50 ms." with FAILED.
 */
package app.tools

import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus

/**
 * The results the loop gives for a call that could not run.
 */
object ToolErrors {

    fun unreadable(): ToolResult =
        ToolResult(
            "The call could not be read. Send it again with its arguments as a JSON object.",
            ToolStatus.REFUSED,
        )

    /** A mutating tool stopped part-way may have taken effect, so its status is UNKNOWN. */
    fun timeout(tool: Tool, millis: Long): ToolResult =
        ToolResult(
            "${tool.name} was stopped after $millis ms." +
                if (tool.isMutating) " It may have taken effect: check before trying again." else "",
            if (tool.isMutating) ToolStatus.UNKNOWN else ToolStatus.FAILED,
        )
}
