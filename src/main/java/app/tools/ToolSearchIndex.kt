package app.tools

import com.altatix.chatagent.ToolHit
import com.altatix.chatagent.ToolMatches
import java.util.Locale
import org.apache.lucene.analysis.CharArraySet
import org.apache.lucene.analysis.en.EnglishAnalyzer
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.StringField
import org.apache.lucene.document.TextField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.BoostQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.TermQuery
import org.apache.lucene.store.ByteBuffersDirectory

/**
 * Lucene-backed lexical index over tools, producing [ToolMatches].
 *
 * Each tool is indexed in memory with one text field per [fieldBoosts] entry. A query ORs one
 * BoostQuery per matching (field, query-term) pair, so a hit's score is the sum of the boosted
 * term scores across every term/field that matched. An exact tool name wins outright; otherwise
 * tools mentioned by name in the query rank first, then by score, then by name.
 */
internal class ToolSearchIndex(
    tools: List<Tool>,
    aliases: Map<String, List<String>>,
) : AutoCloseable {
    private val analyzer =
        EnglishAnalyzer(
            CharArraySet.unmodifiableSet(
                CharArraySet(
                    EnglishAnalyzer.ENGLISH_STOP_WORDS_SET + QUESTION_WORDS,
                    true,
                ),
            ),
        )
    private val directory = ByteBuffersDirectory()
    private val toolsByName: Map<String, Tool>
    private val toolsByLowerName: Map<String, Tool>
    private val fieldTerms: Map<String, Set<String>>
    private val reader: DirectoryReader
    private val searcher: IndexSearcher

    init {
        toolsByName = tools.associateBy { it.name }
        toolsByLowerName = tools.associateBy { it.name.lowercase(Locale.ROOT) }
        // Tools with equal names collapse in associateBy, so a size mismatch means duplicates.
        require(toolsByName.size == tools.size) { "Two tools share a name" }
        val fieldTerms = fieldBoosts.keys.associateWith { HashSet<String>() }

        IndexWriter(directory, IndexWriterConfig(analyzer)).use { writer ->
            for (tool in tools) {
                val fields =
                    linkedMapOf(
                        "name" to normalize(tool.name),
                        "aliases" to aliases[tool.name].orEmpty().joinToString(" ", transform = ::normalize),
                        "title" to normalize(tool.title),
                        "description" to normalize(tool.descriptionText()),
                    )
                val doc =
                    Document().apply {
                        add(StringField("id", tool.name, Field.Store.YES))
                        for ((field, text) in fields) {
                            add(TextField(field, text, Field.Store.NO))
                            fieldTerms.getValue(field) += tokenize(text)
                        }
                    }
                writer.addDocument(doc)
            }
        }
        this.fieldTerms = fieldTerms
        // Opened after the writer has closed, so the reader sees every added document.
        reader = DirectoryReader.open(directory)
        searcher = IndexSearcher(reader)
    }

    fun search(
        query: String,
        allowed: Set<String>,
        limit: Int,
    ): ToolMatches {
        if (limit < 1 || toolsByName.isEmpty()) return ToolMatches.NONE
        // Backticks and quotes are stripped and case is ignored, so `Search_Docs` hits a tool
        // named search_docs; an exact match outside allowed falls through to normal scoring.
        val exact = toolsByLowerName[query.trim().trim('`', '"', '\'').lowercase(Locale.ROOT)]
        if (exact != null && exact.name in allowed) {
            return ToolMatches(listOf(ToolHit(exact, score = Float.MAX_VALUE, named = true)))
        }
        // Matched on raw query tokens before normalize, so a name like get_user is still
        // recognised whole.
        val named =
            tokenPattern
                .findAll(query)
                .mapNotNull { toolsByLowerName[it.value.lowercase(Locale.ROOT)]?.name }
                .filterTo(mutableSetOf()) { it in allowed }
        val scores = scoreTerms(tokenize(normalize(query)))
        val names = (scores.keys + named).filterTo(linkedSetOf()) { it in allowed }
        val sorted =
            names
                .map { ToolHit(toolsByName.getValue(it), scores[it] ?: 0f, it in named) }
                .sortedWith(
                    compareBy(ToolHit::named)
                        .reversed()
                        .then(compareByDescending(ToolHit::score))
                        .thenBy { it.tool.name },
                )
        val shown =
            sorted.take(limit)
        // The second value counts the hits beyond limit.
        return ToolMatches(shown, (sorted.size - shown.size).coerceAtLeast(0))
    }

    /**
     * Lexical score per tool name for [terms]: for each distinct query term, each field that
     * contains it gets a BoostQuery with its boost from [fieldBoosts]; all of them are OR'd together
     * so every matching (term, field) pair adds to its tool's score.
     */
    private fun scoreTerms(terms: Set<String>): Map<String, Float> {
        val queries =
            buildList<Query> {
                for (term in terms) {
                    for ((field, boost) in fieldBoosts) {
                        // Only terms the field actually contains get a clause; fieldTerms comes
                        // from the same analyzer, so this drops clauses that could never match.
                        if (term in fieldTerms.getValue(field)) {
                            add(BoostQuery(TermQuery(Term(field, term)), boost))
                        }
                    }
                }
            }
        if (queries.isEmpty()) return emptyMap()
        val scores = HashMap<String, Float>()
        val storedFields = searcher.storedFields()
        // Lucene caps BooleanQuery clauses (IndexSearcher.getMaxClauseCount()), and the term x field
        // cross-product above can exceed that for long queries. Score in chunks small enough to stay
        // under the cap and merge.
        for (chunk in queries.chunked(IndexSearcher.getMaxClauseCount().coerceAtLeast(1))) {
            val disjunction =
                BooleanQuery.Builder()
                    .apply { for (query in chunk) add(query, BooleanClause.Occur.SHOULD) }
                    .build()
            // Asking for as many hits as there are tools means no matching tool is cut off before
            // chunk scores are merged.
            for (hit in searcher.search(disjunction, toolsByName.size).scoreDocs) {
                val name = storedFields.document(hit.doc).get("id")
                scores.merge(name, hit.score, Float::plus)
            }
        }
        return scores.filterValues { it > 0f }
    }

    private fun tokenize(text: String): Set<String> {
        val tokens = linkedSetOf<String>()
        analyzer.tokenStream("description", text).use { stream ->
            val term = stream.addAttribute(CharTermAttribute::class.java)
            // The TokenStream contract requires reset before the first incrementToken and end
            // before close.
            stream.reset()
            while (stream.incrementToken()) tokens += term.toString()
            stream.end()
        }
        return tokens
    }

    override fun close() {
        reader.close()
        directory.close()
        analyzer.close()
    }

    companion object {
        /**
         * Added to the English stop words, ignoring case, so question phrasing contributes no
         * terms.
         */
        private val QUESTION_WORDS =
            listOf("what", "where", "when", "why", "how", "who", "which", "do", "does", "did", "can", "could", "would", "should", "me", "my", "i", "you", "your", "we", "our")
        /**
         * Boosts multiply each term's score, so a name or alias match counts three times a
         * description match of equal base score.
         */
        private val fieldBoosts =
            linkedMapOf(
                "name" to 3f,
                "aliases" to 3f,
                "title" to 2f,
                "description" to 1f,
            )
        private val tokenPattern = Regex("[A-Za-z][A-Za-z0-9_-]*")
        private val camelCaseBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])")
        private val separatorPattern = Regex("[_\\-./]+")

        /**
         * Splits camelCase and separators into words: getUserInfo becomes get User Info, and
         * read_file.v2 becomes read file v2.
         */
        fun normalize(text: String): String = text.replace(camelCaseBoundary, " ").replace(separatorPattern, " ")
    }
}
