/*
 * Holds one music entry, built from a JSON object or left empty by the no-argument constructor.
 * The JSON constructor also turns the musicType string into the nested MusicType enum.
 */
package com.lorrarix.ui.view.bean

import org.json.JSONObject

class MusicBean {
    /**
     *  歌曲名
     */
    val musicName: String

    /**
     * 艺术家
     */
    val artist: String

    /**
     * 专辑
     */
    val album: String

    /**
     * 子分类（预留字段）
     */
    val subCategory: String

    /**
     * 音乐来源
     */
    val musicType: MusicType

    constructor(json: JSONObject){
        // getString throws JSONException when musicName, artist or album is missing, while
        // subCategory and musicType use optString and fall back to an empty string.
        this.musicName = json.getString("musicName")
        this.artist = json.getString("artist")
        this.album = json.getString("album")
        this.subCategory = json.optString("subCategory")
        val musicTypeString = json.optString("musicType")
        // Matching is case-sensitive, so "Spotify" gives Spotify but "spotify", an empty string or
        // any unknown value becomes Local.
        this.musicType = when(musicTypeString){
            "youtube" -> MusicType.Youtube
            "Spotify" -> MusicType.Spotify
            "ZingMp3" -> MusicType.ZingMp3
            else -> MusicType.Local
        }
    }

    constructor(){
        this.musicName = ""
        this.artist = ""
        this.album = ""
        this.subCategory = ""
        this.musicType = MusicType.Local
    }

    enum class MusicType(val value: String) {
        Local("Local music"),
        Spotify("Spotify"),
        ZingMp3("ZingMp3"),
        Youtube("youtube")
    }

    override fun toString(): String {
        return "MusicBean(musicName='$musicName', artist='$artist', album='$album', subCategory='$subCategory', musicType=$musicType)"
    }

}
