package app.hook

import org.json.JSONObject

/**
 * The play-time record of one run of a game: the pid of its main process, the time played, and
 * when the running stretch being counted began.
 */
class GameStatisticsBean(val packageName: String, val pid: Int) {
    var gameTime = 0L
    var gameTimeFlag = System.currentTimeMillis()

    /** Adds the time since gameTimeFlag and starts a new stretch from now. */
    fun updateGameTime() {
        val now = System.currentTimeMillis()
        gameTime += now - gameTimeFlag
        gameTimeFlag = now
    }

    /** The record as the file holds it, in JSON. */
    object Codec {
        fun encode(bean: GameStatisticsBean): String = JSONObject()
            .put("packageName", bean.packageName)
            .put("pid", bean.pid)
            .put("gameTime", bean.gameTime)
            .put("gameTimeFlag", bean.gameTimeFlag)
            .toString()

        fun decode(text: String): GameStatisticsBean {
            val json = JSONObject(text)
            return GameStatisticsBean(json.getString("packageName"), json.getInt("pid")).apply {
                gameTime = json.getLong("gameTime")
                gameTimeFlag = json.getLong("gameTimeFlag")
            }
        }
    }

    companion object {
        val codec = Codec
    }
}
