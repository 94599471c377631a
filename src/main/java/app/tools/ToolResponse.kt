package app.tools

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WidgetResponse

/**
 * One run of a tool: the text the model reads, the summary the response panel shows, the
 * cited locations, an optional widget and an optional next step.
 */
class ToolResponse(
    /** What the model reads. */
    val text: String,
    /** What the response panel shows. */
    val summary: String,
    val locations: List<CodeLocation> = emptyList(),
    val widget: WidgetResponse? = null,
    /** The next step for the model, appended to the text as "Next: ...". */
    val next: String? = null,
)
