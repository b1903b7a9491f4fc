package app.elvarix.chadao

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Card for the next reading session of a plan, with chapter, meeting and calendar links. */
@Composable
fun NextSessionCard(session: PlanSession) {
    val store = LocalStore.current
    val nav = LocalNav.current
    val context = LocalContext.current
    val book = store.book(session.bookId)
    Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Index and total fill {0}/{1}, so session 3 of 12 reads "第 3/12 次 · " followed by the
            // plan name.
            Text(
                tr("第 {0}/{1} 次 · {2}", session.index, session.total, session.planName),
                color = Palette.amberD, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song
            )
            // This takes the leftover width, pinning the day label to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                PlanCal.dayLabel(session.date), color = Palette.clayD,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song
            )
        }
        Text(
            session.chapterLabel,
            modifier = Modifier.clickable(enabled = book != null) {
                // session.chapters must not be empty, since first() throws on an empty list. The
                // first chapter becomes the Int chapter number that the reader opens at.
                book?.let { nav.push(Screen.Chapter(it, session.chapters.first().toInt(), auto = true)) }
            },
            color = Palette.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Ming
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The study button is left out entirely without a resolved book. When present, it goes
            // to the same chapter as tapping the label.
            book?.let {
                Text(
                    tr("去查经"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song,
                    color = Palette.onClay,
                    modifier = Modifier.background(Palette.clay, RoundedCornerShape(50))
                        .clickable { nav.push(Screen.Chapter(it, session.chapters.first().toInt(), auto = true)) }
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                )
            }
            session.meeting?.let { link ->
                Row(
                    Modifier.background(Palette.clayBg, RoundedCornerShape(50))
                        .clickable {
                            // Only links starting with "http" (which covers "https") or "zoommtg"
                            // open in another app. Any other meeting text is handed to
                            // ClipScripture.copy instead of being parsed as a URI.
                            if (link.startsWith("http") || link.startsWith("zoommtg"))
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                            else ClipScripture.copy(context, link)
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.Videocam, null, tint = Palette.clayD,
                        modifier = Modifier.size(14.dp)
                    )
                    Text(
                        tr("进会议"), color = Palette.clayD, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = Song
                    )
                }
            }
            // This button is always shown, even with no book or meeting.
            Text(
                tr("看日历"), color = Palette.clayD, fontSize = 15.sp,
                fontFamily = Song,
                modifier = Modifier.background(Palette.clayBg, RoundedCornerShape(50))
                    .clickable { nav.push(Screen.Plans) }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }
    }
}
