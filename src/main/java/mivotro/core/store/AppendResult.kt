package mivotro.core.store

import mivotro.core.log.EquivocationProof

/** what quarantine decides for a new entry */
sealed class AppendResult {
  /**
   * FileStore replay treats every result other than Appended as the end of that log's good prefix.
   */
  object Appended : AppendResult()            // stored
  object Duplicate : AppendResult()           // already have it
  object BadLink : AppendResult()             // links/prev don't check out
  data class Gap(val have: Long) : AppendResult()   // we're missing earlier seqs
  object Rejected : AppendResult()            // not accepted
  data class Forked(val proof: EquivocationProof) : AppendResult() // author provably equivocated
}
