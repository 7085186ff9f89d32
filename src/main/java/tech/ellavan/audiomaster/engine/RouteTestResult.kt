package tech.ellavan.audiomaster.engine

/** The whole answer, in words, with the evidence attached. */
data class RouteTestResult(
    val verdicts: List<OutVerdict>,
    val distinctOutputs: Int,
    val headline: String,
    val detail: String
)
