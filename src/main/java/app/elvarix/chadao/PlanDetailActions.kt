/*
 * Supplies the top-bar actions for a study plan as a composable that takes a RowScope: a share
 * button and a more button with a dropdown menu. The caller owns the menu and editing flags. This
 * class opens the menu and closes it on dismiss or on any item click. Edit sets editing to true,
 * Roster pushes a roster screen for planId, and Delete removes the plan, calls PlanNotify.refresh,
 * then pops back.
 */
package app.elvarix.chadao

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PlanDetailActions(
    private val context: Context,
    private val plan: StudyPlan,
    private val menu: MutableState<Boolean>,
    private val nav: Nav,
    private val planId: String,
    private val user: UserData,
    private val editing: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        IconButton(
            onClick = remember(context, plan) {
                {
                    val s = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"; putExtra(Intent.EXTRA_TEXT, sharePlanText(plan))
                    }
                    // The chooser shows the system app picker each time instead of going straight
                    // to a default app.
                    context.startActivity(Intent.createChooser(s, tr("分享这一轮")))
                }
            },
        ) { Icon(Icons.Outlined.Share, tr("分享")) }
        // The Box lets the DropdownMenu position itself relative to the more button.
        Box {
            IconButton(onClick = remember { { menu.value = true } }) {
                Icon(Icons.Default.MoreVert, tr("更多"))
            }
            DropdownMenu(
                expanded = menu.value,
                onDismissRequest = remember { { menu.value = false } },
            ) {
                DropdownMenuItem(
                    text = { Text(tr("编辑")) },
                    onClick = remember {
                        {
                            menu.value = false
                            editing.value = true
                        }
                    },
                )
                DropdownMenuItem(
                    text = { Text(tr("名单")) },
                    onClick = remember(nav, planId) {
                        {
                            menu.value = false
                            nav.push(Screen.Roster(planId))
                        }
                    },
                )
                DropdownMenuItem(
                    text = { Text(tr("删除")) },
                    onClick = remember(user, planId, context, nav) {
                        {
                            menu.value = false
                            // The plan is removed before the refresh and the pop, so both run
                            // against a user without it.
                            user.removePlan(planId)
                            PlanNotify.refresh(context, user)
                            nav.pop()
                        }
                    },
                )
            }
        }
    }
}
