// Stand-in for Twitter Kit's TweetEntities model, which no registry serves: only the media list.
package com.twitter.sdk.android.core.models;

import java.util.List;

public class TweetEntities {
    /** Null when the entities carry no media. */
    public final List<MediaEntity> media;

    public TweetEntities(List<MediaEntity> media) {
        this.media = media;
    }
}
