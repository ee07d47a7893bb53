package app.selection

import kotlinx.coroutines.flow.FlowCollector

// Emits the first candidate that differs from the default, or the default itself.
class FirstNonNull(
    private val resolver: FlowCollector<Candidate>,
    private val candidates: Array<Candidate>
) {
    suspend operator fun invoke() {
        // Array order decides: the first non-default entry wins, and an empty array emits the
        // default.
        val valid = candidates.firstOrNull { it != CandidateDefaults.DEFAULT } ?: CandidateDefaults.DEFAULT
        resolver.emit(valid)
    }
}
