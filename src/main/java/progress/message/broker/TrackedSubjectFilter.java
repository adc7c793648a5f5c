package progress.message.broker;

import java.util.HashSet;

/**
 * Limits a message's delivery to a client to the subjects it is still
 * undelivered on.
 */
public class TrackedSubjectFilter
{
    private final HashSet m_subjectIds;

    public TrackedSubjectFilter(HashSet subjectIds)
    {
        m_subjectIds = subjectIds;
    }
}
