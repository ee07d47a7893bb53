/*
 * Asks the platform TopicsManager for topics through its callback API, bridged into a suspend
 * call, then copies each returned topic into a Candidate inside a TopicList. fetchTopics delegates
 * to queryTopics, which calls buildRequest on the given client, so a subclass that overrides
 * buildRequest changes the request that is sent.
 */
package app.topics

import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.GetTopicsResponse
import android.adservices.topics.TopicsManager
import com.google.android.gms.internal.ads.ja_2
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Fetches topics from the platform [TopicsManager] and converts them into a [TopicList].
 */
abstract class TopicsClient(val manager: TopicsManager) {

    open fun buildRequest(candidates: CandidateDefaults):GetTopicsRequest{
        var builder = ja_2.g()
        return ja_2.h(builder).build()
    }

    open suspend fun fetchTopics(candidates:CandidateDefaults): TopicList {
        return queryTopics(this, candidates)
    }

    companion object {
        suspend fun queryTopics(topicsClient: TopicsClient, candidates: CandidateDefaults): TopicList {
            val request = topicsClient.buildRequest(candidates)
            // Suspends until the callback handed to getTopics resumes the continuation with the
            // response.
            var response = suspendCancellableCoroutine<GetTopicsResponse> {
                topicsClient.manager.getTopics(request, p.a_2(1), o0.d_2(it))
            }

            var list = ArrayList<Candidate>()
            // Each topic keeps its id, taxonomy version and model version, in the order returned;
            // an empty topics list gives an empty TopicList.
            for(topic in response.topics){
                var list2 = list
                var taxonomyVersion = topic.taxonomyVersion
                var modelVersion = topic.modelVersion
                var topicId = topic.topicId
                list2.add(Candidate(topicId,taxonomyVersion,modelVersion))

            }

            return TopicList(list)
        }
    }

}
