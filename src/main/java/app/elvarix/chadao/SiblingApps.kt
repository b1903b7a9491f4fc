/*
 * Shows a section of related apps, starting from a locally obtained catalog and swapping in a
 * remote one if it arrives. Entries that are this app itself or have no Android target are
 * dropped. The rest render as rows with an icon, a name, a tagline and a chevron, and tapping a
 * row opens the target with a view intent. Icons load off the main thread. Failures in loading or
 * opening are swallowed, so a failure leaves a blank icon or makes a tap do nothing.
 */
package app.elvarix.chadao

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SiblingAppsSection() {
    val context = LocalContext.current
    // The catalog is held in remembered state so a later remote result can replace it and trigger
    // recomposition; the local value may be null.
    var catalog by remember { mutableStateOf(SiblingAppsCatalog.local(context)) }

    // Keyed on Unit, so the fetch runs once while the section stays in composition; a null result
    // keeps whatever catalog is already shown.
    LaunchedEffect(Unit) {
        SiblingAppsCatalog.fetchRemote(context)?.let { catalog = it }
    }

    // When no catalog is available, nothing is drawn, not even the title.
    val current = catalog ?: return
    // Leave out this app itself and entries without an Android link
    val siblingApps = current.apps.filter { it.id != SiblingAppsCatalog.SELF_ID && it.androidTarget != null }
    // If filtering leaves no apps, the whole section including its title is skipped.
    if (siblingApps.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            SiblingAppsCatalog.pick(current.page["title"]),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = Palette.ink2,
            fontFamily = Song
        )

        Column(modifier = Modifier.card(0)) {
            siblingApps.forEachIndexed { index, app ->
                if (index > 0) {
                    HorizontalDivider(modifier = Modifier.padding(start = 70.dp), color = Palette.edge.copy(alpha = 0.5f))
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { app.androidTarget?.let { openSiblingLink(context, it) } }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SiblingIcon(app)
                    Spacer(Modifier.width(12.dp))
                    // Weight 1 gives the text all remaining width, keeping the chevron at the
                    // right edge whatever the name length.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            SiblingAppsCatalog.pick(app.name),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Palette.ink,
                            fontFamily = Song
                        )
                        Text(
                            SiblingAppsCatalog.pick(app.tagline),
                            fontSize = 13.sp,
                            color = Palette.ink2,
                            lineHeight = 18.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            fontFamily = Song
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = Palette.edge)
                }
            }
        }
    }
}

@Composable
private fun SiblingIcon(app: SiblingApp) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(10.dp)
    // Bundled asset first, then the catalog's icon URL
    val bitmap by produceState<Bitmap?>(initialValue = null, app.id) {
        value = withContext(Dispatchers.IO) {
            // A missing asset throws from open and a failed decode yields null; either way
            // getOrNull gives null and the icon URL is tried. A null icon or a failed download
            // leaves the bitmap null.
            runCatching { context.assets.open("sibling-apps/${app.id}.png").use(BitmapFactory::decodeStream) }.getOrNull()
                ?: app.icon?.let { icon ->
                    runCatching { URL(icon).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
                }
        }
    }
    // The fixed 44.dp clipped box keeps rows the same height whether or not an image ever loads.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(shape)
            .background(Palette.edge.copy(alpha = 0.3f))
            .border(0.5.dp, Parch.border, shape)
    ) {
        bitmap?.let {
            // Crop fills the whole square, so non-square icons are trimmed rather than
            // letterboxed.
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(44.dp)
            )
        }
    }
}

private fun openSiblingLink(ctx: Context, url: String) {
    runCatching {
        // NEW_TASK lets the intent start from a non-Activity context. runCatching means a URL no
        // installed app can handle makes the tap do nothing instead of crashing.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
