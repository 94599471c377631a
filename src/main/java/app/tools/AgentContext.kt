/*
 * Carries per-agent settings through coroutines as a context element, so code running under it can
 * read them with coroutineContext[AgentContext].
 */
package app.tools

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class AgentContext(
    val agentId: String,
    val agentName: String,
    val config: NameSet? = null,
    val allowMutating: Boolean = false,
    val prompt: String? = null,
    val policy: AtomicNameSet? = null,
    val tools: Set<String>? = null,
    val streaming: Boolean = false,
) : AbstractCoroutineContextElement(Key) {
    /**
     * Returns a new element that differs only in agentName; config, policy and tools are passed by
     * reference, so both elements share those objects.
     */
    fun withAgentName(agentName: String): AgentContext {
        return AgentContext(
            agentId = agentId,
            agentName = agentName,
            config = config,
            allowMutating = allowMutating,
            prompt = prompt,
            policy = policy,
            tools = tools,
            streaming = streaming,
        )
    }

    companion object Key : CoroutineContext.Key<AgentContext>
}
