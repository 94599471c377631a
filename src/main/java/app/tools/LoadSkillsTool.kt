package app.tools

import com.altatix.ai.session.SessionSkill
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

// Lets the model load skills by id. The tools of a newly loaded skill become callable from
// the model's next step.
class LoadSkillsTool(private val skills: List<SessionSkill>) : AgentTool {

    /**
     * Ids are checked by exact match against the trimmed, lowercased request, and are also listed
     * in the schema and in error hints.
     */
    private val skillIds = skills.map { it.id }

    override val name = "request_skills"
    override val kind = "skill"
    override val title = "Loading more tools"
    override val description =
        "Load skills listed under \"More tools you can load\" in your instructions. Their " +
            "tools become available from your next step, so call this alone or with reads, not " +
            "together with the tools it unlocks."

    override val parameters = JsonObjectSchema.builder()
        .addProperty(
            "skills",
            JsonArraySchema.builder()
                .description("Skill ids to load: ${skillIds.joinToString()}.")
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .required("skills")
        .build()

    override val isReadsFolder = false

    override suspend fun execute(arguments: JsonNode, context: AgentContext): ToolResponse {
        // Accept an array of ids; each is trimmed and lowercased, blanks are dropped.
        val requested = arguments["skills"]
            ?.takeIf { it.isArray }
            ?.mapNotNull { it.asString()?.trim()?.lowercase()?.takeIf { id -> id.isNotBlank() } }
            .orEmpty()
            .distinct()
        // A request with nothing usable in it is a bad request, not "already loaded."
        if (requested.isEmpty()) {
            throw ToolException("skills is required.", "pass skill ids from: ${skillIds.joinToString()}.")
        }
        // Every id is checked before anything is added, so one unknown id loads none of the
        // requested skills.
        val unknown = requested.filter { it !in skillIds }
        if (unknown.isNotEmpty()) {
            throw ToolException(
                "There is no skill named ${unknown.joinToString()}.",
                "the skills are: ${skillIds.joinToString()}.",
            )
        }

        // Validation runs first, so bad ids are reported even where skills cannot be changed.
        val config = context.config ?: throw ToolException("Skills cannot be changed here.")
        val before = config.snapshot()
        // An empty result means every requested skill was already in the snapshot, which picks the
        // "Already loaded" wording.
        val added = requested.filterNot { it in before }
        config.addAll(added)

        // Tools of all requested skills are listed, whether loaded now or earlier.
        val tools = requested
            .mapNotNull { id -> skills.firstOrNull { it.id == id } }
            .flatMap { it.tools }

        return ToolResponse(
            text = if (added.isEmpty()) {
                // Loading something loaded is not an error; say what is loaded now.
                "Already loaded: ${requested.joinToString()}. Its tools are available now: ${tools.joinToString()}."
            } else {
                "Loaded: ${added.joinToString()}. From your next step you can call: ${tools.joinToString()}."
            },
            summary = requested.joinToString(),
            next = if (added.isEmpty()) {
                // No next step when nothing was added: the tools are already callable in this step.
                null
            } else {
                "the new tools are not available in this step. Call them in your next one."
            },
        )
    }
}
