// Stand-in for Twitter Kit's MediaEntity model, which no registry serves: type and video info.
package com.twitter.sdk.android.core.models;

public class MediaEntity {
    /** "photo", "video" or "animated_gif". */
    public final String type;
    /** Null for media without video_info, such as photos. */
    public final VideoInfo videoInfo;

    public MediaEntity(String type, VideoInfo videoInfo) {
        this.type = type;
        this.videoInfo = videoInfo;
    }
}
