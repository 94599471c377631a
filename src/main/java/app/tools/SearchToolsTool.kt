/*
 * Answers a model's request for more tools by searching the tool pool and adding the matches to
 * the session's tool policy. Each call reads a fresh pool from the supplied function and needs its
 * searcher (`overrides`) and the context's policy, or it throws. Candidates are the pool's tools
 * for the currently loaded skills, so what can be found depends on which skills are loaded. An
 * exact name of a tool that is already callable returns early and changes nothing. Otherwise
 * matches go to the policy, and the reply marks each one as newly loaded or already loaded.
 */
package app.tools

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

// Lets the model search for tools it was not given. Matching tools are loaded and become
// callable from the model's next step.
class SearchToolsTool(
    private val toolPool: () -> ToolSource,
) : AgentTool {

    override val name = "search_tools"
    override val kind = "skill"
    override val title = "Finding more tools"
    override val description =
        "Find tools you were not given for this step: say what you need in a few words " +
            "(\"who calls a function\", \"database table schema\"), or give a tool's exact " +
            "name. The tools found become available from your next step, so call this alone " +
            "or with reads, not together with the tools it finds. Search once per need; " +
            "several searches may go in one step."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty(
            "query",
            "What you need, in a few words, or a tool's exact name.",
        )
        .required("query")
        .build()

    override val isReadsFolder = false

    override suspend fun execute(arguments: JsonNode, context: AgentContext): ToolResponse {
        val query = JsonNodes.readString(arguments, "query")
            ?: throw ToolException(
                "query is required.",
                "say what you need in a few words, or give a tool's exact name.",
            )
        // The function is called on every execution, so the pool is read when the tool runs, not
        // when this object is built.
        val pool = toolPool()
        val search = pool.overrides
            ?: throw ToolException("Every tool is already available here.")
        val policy = context.policy ?: throw ToolException("Tools cannot be changed here.")

        // Tool names from the context take precedence; otherwise the searcher's own set is used.
        val known = context.tools ?: search.excludedNames
        // With no config, no skills count as loaded, and the pool is filtered against an empty
        // set.
        val kept = context.config?.snapshot() ?: emptySet()
        // Candidates come from the pool for the loaded skills; while streaming, the pool's
        // folder readers are left out.
        val candidates = pool
            .filterTools(kept, context.allowMutating)
            .filterNot { context.streaming && it.name in pool.folderReaderNames }

        // An exact name of a tool that is already callable needs no load.
        candidates.firstOrNull {
            // The query is trimmed of spaces, then of backticks and quotes, and compared ignoring
            // case, so " `Grep` " matches a known tool named "grep".
            it.name in known && it.name.equals(query.trim().trim('`', '"', '\''), ignoreCase = true)
        }
            ?.let { hit ->
                return ToolResponse(
                    text = "${hit.name} is already among your tools: call it.",
                    summary = "${hit.name}: already available",
                )
            }

        val result = search.matchTools(query, candidates, known)
        if (result.hits.isEmpty()) {
            return ToolResponse(
                text = "No tool matches that. Your tools are unchanged.",
                summary = "No match",
                next = "say what you need in other words, or go on with the tools you have.",
            )
        }

        // Names in the returned collection are reported as loaded for the next step; every other
        // hit is reported as already loaded.
        val added = policy.addAbsent(result.names)
        val lines = result.hits.joinToString("\n") { hit ->
            val status = if (hit.tool.name in added) {
                "loaded for your next step"
            } else {
                "already loaded"
            }
            "- `${hit.tool.name}` ($status): ${hit.tool.title}"
        }
        // The note appears only when the searcher reports matches it left out.
        val more = if (result.more > 0) {
            "\n${result.more} more matched and were left out: search with narrower words, or with a tool's exact name."
        } else {
            ""
        }
        return ToolResponse(
            text = "$lines$more",
            summary = result.names.joinToString(),
            next = if (added.isEmpty()) {
                // With nothing added, every listed tool can already be called in this step.
                null
            } else {
                "the new tools are not available in this step. Call them in your next one."
            },
        )
    }
}
