package ai.melneria.calls

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * The call as the agent describes it.
 */
class CallRecord : Record {
    /**
     * Defaults apply when a field is absent: empty callId, name "Melneria".
     */
    @Field val callId: String = ""
    @Field val agentName: String = "Melneria"
    @Field var agentId: String? = null
        private set
    @Field var label: String? = null
        private set
    @Field var avatarUrl: String? = null
        private set
}
