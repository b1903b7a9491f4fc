// Stands in for the chapter-recordings host of Reader.humanUrl (media.fhl.net): /unvdavid/<n>/<n>_<ccc>.mp3
// from stubs/recordings/<n>_<ccc>.mp3; a chapter without a file answers 404.
package app.elvarix.chadao.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

object RecordingsStandIn {
    fun handle(x: HttpExchange) {
        val m = Regex("/unvdavid/(\\d+)/(\\d+_\\d{3}\\.mp3)").matchEntire(x.requestURI.path) ?: return x.reply(404, "")
        x.replyFile(File(StandIns.dir, "recordings/${m.groupValues[2]}"), "audio/mpeg")
    }
}
