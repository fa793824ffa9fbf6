/*
 * Holds one video entry, built from a JSON object or left empty; the JSON constructor maps the
 * videoType string onto the nested VideoType enum.
 */
package com.lorrarix.ui.view.bean

import org.json.JSONObject

class VideoBean {

    /**
     * 视频名称
     */
    val videoName: String

    /**
     * 艺术家
     */
    val artist: String

    /**
     * 视频来源
     */
    val videoType: VideoType

    constructor(json: JSONObject){
        // videoName and artist are required and throw JSONException when absent, but videoType is
        // optional.
        this.videoName = json.getString("videoName")
        this.artist = json.getString("artist")
        val videoTypeString = json.optString("videoType")
        // Only the exact lowercase "youtube" gives Youtube; anything else, including a missing
        // key, becomes Local.
        this.videoType = when(videoTypeString){
            "youtube" -> VideoType.Youtube
            else -> VideoType.Local
        }
    }

    constructor(){
        this.videoName = ""
        this.artist = ""
        this.videoType = VideoType.Local
    }

    enum class VideoType(val value: String) {
        Local("Local video"),
        Youtube("youtube"),
    }

    override fun toString(): String {
        return "VideoBean(videoName='$videoName', artist='$artist', videoType=$videoType)"
    }
}
