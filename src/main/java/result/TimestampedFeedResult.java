/*
 * Extends the clip page with the server timestamp read from the reply, which callers pass as the
 * since value of the next new-clips request.
 */
package result;

import java.util.List;

import model.Clip;
import model.PageInfo;

/**
 * A page of the new-clips feed with the server time it was read at, the "since" of the next
 * new-clips request.
 */
public final class TimestampedFeedResult extends ClipPage<Clip> {
    public final long timestamp;

    public TimestampedFeedResult(List<Clip> clips, PageInfo pageInfo, long timestamp) {
        super(clips, pageInfo);
        this.timestamp = timestamp;
    }
}
