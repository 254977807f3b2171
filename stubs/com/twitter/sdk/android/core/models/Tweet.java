// Stand-in for Twitter Kit's Tweet model, which no registry serves: only the fields the app reads.
package com.twitter.sdk.android.core.models;

public class Tweet {
    public final TweetEntities entities;
    /** Null when the response has no extended_entities. */
    public final TweetEntities extendedEntities;

    public Tweet(TweetEntities entities, TweetEntities extendedEntities) {
        this.entities = entities;
        this.extendedEntities = extendedEntities;
    }
}
