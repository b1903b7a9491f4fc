/*
 * Holds composable lambdas as fixed values, so the same instances can be passed as content slots
 * for rows, lazy-list items and icons. Lambdas with a RowScope receiver fit row-based content such
 * as button labels. Study and Update group further lambdas under nested objects. Each label's text
 * goes through tr before it is shown.
 */
package app.elvarix.chadao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {
  /**
   * Passes its RowScope receiver on to ShareCloseLabel, so that label can use row-only modifiers.
   */
  val closeLabel: @Composable (RowScope.() -> Unit) = {
      ShareCloseLabel(this)
    }


  /**
   * The 16dp icon, a 4dp gap and single-line text sit side by side in the receiving row.
   */
  val shareImageLabel: @Composable (RowScope.() -> Unit) = {
      Icon(Icons.Filled.Share, null, Modifier.size(16.dp))
      Spacer(Modifier.width(4.dp))
      Text(tr("分享图片"), fontSize = 14.sp, maxLines = 1)
    }

  val systemShareLabel: @Composable (RowScope.() -> Unit) = {
      Text(tr("系统转发"), fontWeight = FontWeight.SemiBold, color = Palette.clayD)
    }

  val copyTextLabel: @Composable (RowScope.() -> Unit) = {
      Text(tr("复制文字"), fontSize = 14.sp, maxLines = 1)
    }

  val saveImageLabel: @Composable (RowScope.() -> Unit) = {
      Text(tr("保存图片"), fontSize = 14.sp, maxLines = 1)
    }

  object Study {
    val showAllLabel: @Composable (RowScope.() -> Unit) = {
        Text(tr("显示全部"), color = Palette.clayD)
      }

    /**
     * The LazyItemScope receiver lets this be passed directly as an item block of a lazy list.
     */
    val toolNoteItem: @Composable (LazyItemScope.() -> Unit) = {
        ToolNote()
      }

    val moreIcon: @Composable (() -> Unit) = {
        Icon(Icons.Filled.MoreHoriz, null, Modifier.size(16.dp), Palette.ink2)
      }

    val starIcon: @Composable (() -> Unit) = {
        Icon(Icons.Filled.Star, null)
      }

    /**
     * Like the other icons here, it has a null content description, so it gives accessibility
     * services no label.
     */
    val closeIcon: @Composable (() -> Unit) = {
        Icon(Icons.Filled.Close, null, Modifier.size(12.dp), Palette.edge)
      }
  }

  object Update {
    val laterLabel: @Composable (RowScope.() -> Unit) = {
        Text(tr("以后再说"), fontFamily = Song, color = Palette.ink2)
      }
  }
}
