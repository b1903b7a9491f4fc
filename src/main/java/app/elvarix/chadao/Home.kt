/*
 * Builds the Compose screens behind the root tab bar: the bar itself, the home page, the "我的"
 * page, and the method-comparison cards shown on home. Every screen reads shared objects from
 * composition locals (LocalUser for the user's records, LocalStore for book lookup and verse text,
 * LocalNav for navigation) and moves elsewhere only by pushing a Screen value onto nav. Small
 * helpers (HomeSection, Block, MiniRow, ResourceRow, Stat) give the sections and rows a common
 * layout, and the screens fill them from the user data. The only local state is remembered UI
 * flags: whether the criteria card is expanded, which comparison chip is selected, and whether the
 * share link was just copied.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.layout.RowScope
import android.content.Context
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.platform.LocalContext
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

// Root tab bar; the middle card reopens the most recently visited chapter.
@Composable fun RootTabs(current: Screen, select: (Screen) -> Unit) {
    // All three locals are read during composition, so the bar recomposes whenever the
    // recent-chapter list or the store it depends on changes.
    val data = LocalUser.current;val store = LocalStore.current;val nav = LocalNav.current
    // With no recent chapters the middle card is skipped, and the bar falls back to the four plain
    // tabs in a row.
    val visit = data.recentChapters.firstOrNull()
    Box(Modifier.fillMaxWidth().padding(bottom = 10.dp), contentAlignment = Alignment.Center) {
        Row(Modifier.background(Palette.card.copy(0.95f), RoundedCornerShape(32.dp)).border(1.dp, Palette.edge, RoundedCornerShape(32.dp)).padding(horizontal = 6.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Activity is a type check on current, so any Screen.Home instance lights this tab;
            // the tabs report through the caller's select, while the middle card below pushes onto
            // nav directly.
            Tab(tr("今天"), Icons.Filled.Home, current is Screen.Home) { select(Screen.Home) }
            Tab(tr("书目"), Icons.Filled.MenuBook, current is Screen.Books) { select(Screen.Books) }
            if (visit != null) {
                val info = store.book(visit.bookId)
                // The card is drawn even when store.book returns null for the stored id, but
                // clickable is then disabled, so a chapter whose book no longer resolves shows its
                // label and ignores taps; hasStudy is carried through so the chapter reopens in
                // the same mode.
                Column(Modifier.background(Palette.clay, RoundedCornerShape(18.dp)).clickable(enabled = info != null) { if (info != null) nav.push(Screen.Chapter(info, visit.chapter, study = visit.hasStudy)) }.width(72.dp).height(54.dp).padding(horizontal = 3.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.AutoStories, null, Modifier.size(18.dp), tint = Palette.onClay)
                    // The label sits in a 72dp-wide card at 10sp and is cut to one line, so a long
                    // name is clipped rather than wrapping the card taller.
                    Text("${trShort(visit.bookName)} ${visit.chapter}", color = Palette.onClay, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
            Tab(tr("日程"), Icons.Filled.CalendarMonth, current is Screen.Plans) { select(Screen.Plans) }
            Tab(tr("我的"), Icons.Filled.AccountCircle, current is Screen.StudyBook) { select(Screen.StudyBook) }
        }
    }
}

// A clickable column holding an icon and a label whose colours follow the
// selected state.
@Composable
private fun Tab(label: String, icon: ImageVector, active: Boolean, onClick: () -> Unit) {
    // The 54dp height matches the middle card, which keeps every item in the bar the same height
    // and vertically centred.
    Column(Modifier.width(62.dp).height(54.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // The label doubles as the icon's content description, and the icon and the text switch
        // between the same two colours from the single active flag.
        Icon(icon, label, Modifier.size(20.dp), tint = if (active) Palette.clayD else Palette.ink2)
        Text(label, color = if (active) Palette.clayD else Palette.ink2, fontSize = 11.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, fontFamily = Song)
    }
}

/**
 * Home page as one vertically scrolling column with 24dp between sections; the 110dp bottom
 * padding leaves room below the last section when scrolled to the end.
 */
@Composable
fun HomeScreen() {
    val store = LocalStore.current
    val data = LocalUser.current
    val nav = LocalNav.current
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // Header and theme verse sit in their own column so they are spaced 4dp apart instead of
        // the outer 24dp.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PageHeader(tr("查到"))
            ThemeVerse()
        }

        // Next upcoming plan session, or a prompt to set up a plan when there is none.
        val upcoming = data.upcoming(1).firstOrNull()
        // data.upcoming(1) asks for one session and firstOrNull turns an empty result into null;
        // both the section's trailing link and the empty-state card push Screen.Plans.
        HomeSection(tr("查经日程"), tr("日历") to { nav.push(Screen.Plans) }) {
            if (upcoming == null) {
                Row(
                    Modifier.card().clickable { nav.push(Screen.Plans) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(Icons.Filled.CalendarMonth, null, tint = Palette.clayD)
                    Column {
                        Text(tr("排一轮小组查经"), color = Palette.ink, fontFamily = Ming, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                        Text(tr("定好哪一卷、每次几章、星期几，整轮日期自动排开"), color = Palette.ink2, fontFamily = Song, fontSize = 13.sp)
                    }
                }
            } else {
                NextSessionCard(upcoming)
            }
        }

        // Recently read chapters (up to six)
        val recent = data.recentChapters
        // The whole section, title included, is left out while the list is empty, rather than
        // showing a heading with nothing under it.
        if (recent.isNotEmpty()) {
            HomeSection(tr("最近看过")) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the first six entries are shown, e.g. nine recent chapters give six
                    // rows; a row whose book does not resolve still renders, but book?.let makes
                    // its tap a no-op.
                    recent.take(6).forEach { v ->
                        val book = store.book(v.bookId)
                        Row(
                            Modifier.card(12)
                                .clickable { book?.let { nav.push(Screen.Chapter(it, v.chapter, study = v.hasStudy)) } },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(tr("{0} 第 {1} 章", tr(v.bookName), v.chapter), color = Palette.ink, fontFamily = Ming, fontSize = 16.sp)
                            // The weighted spacer takes the leftover width, pushing the chevron to
                            // the right edge however long the label is.
                            Spacer(Modifier.weight(1f))
                            Icon(Icons.Filled.ChevronRight, null, tint = Palette.edge, modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
        }

        // Method comparison, followed by the tool note.
        HomeSection(tr("方法对照")) { CompareChip() }
        // ToolNote is placed outside any HomeSection, so it gets no section title and follows the
        // comparison block directly.
        ToolNote()
    }
}

// Card with the three criteria; tapping the toggle row shows the follow-up questions and the reasons behind each criterion.
@Composable
fun CriteriaCard() {
    // Navigation is used only by the "读全文" link at the bottom of the card.
    val nav = LocalNav.current
    // Remembered only while CriteriaCard stays in composition; when CompareChip swaps it out for
    // FieldRules, the flag is lost and the card comes back collapsed.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.card(), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(tr("三条判准"), color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
            Text(tr("两条判内容，一条判去向"), color = Palette.ink2, fontSize = 13.sp, fontFamily = Song)
        }
        // Each Rule gets its number, the sentence, the phrase to bold, a citation and its quote;
        // the key must appear in the sentence verbatim for emphasize to bold it, e.g. rule 3 bolds
        // a phrase from the middle of its sentence.
        Rule("1", tr("如果本次讲的，一个无神论者也能完全同意，那可能是道德，不是福音。"), tr("可能"), tr("加 5:11"), tr("十字架讨厌的地方就没有了"))
        Rule("2", tr("如果本次讲的，在经文里指不出来，那可能是你加的，不是圣经说的。"), tr("可能"), tr("林前 4:6"), tr("不可过于圣经所记"))
        Rule("3", tr("如果查完之后，人只是多知道了一些知识，没有被带到祂面前，那可能是查考知识，不是来得生命。"), tr("多知道了一些知识"), tr("约 5:39-40"), tr("你们查考圣经……然而你们不肯到我这里来得生命"))
        // Follow-up questions, notes and the Basis entries are composed only while expanded, so
        // the collapsed card holds just the three rules and the toggle row.
        if (expanded) Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Caught(tr("被第 1 条抓住"), tr("那我们的力量从哪里来？"))
            Caught(tr("被第 2 条抓住"), tr("你从哪一节看出来的？"))
            Caught(tr("被第 3 条抓住"), tr("本次我们看见祂什么？这段现在在对你说什么？"))
            Text(tr("能过第 2 条的话，通常都指得出具体某一节。指不出节的，多半就是加进去的。"), color = Palette.ink2, fontSize = 13.sp, fontFamily = Song, lineHeight = 21.sp)
            Text(tr("第 3 条不靠再讲一段：问完就停，留几分钟安静，让各人自己说圣灵光照了什么。")+tr("替圣灵总结，就是把第三条又变回第一条。"), color = Palette.ink2, fontSize = 13.sp, fontFamily = Song, lineHeight = 21.sp)
            HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), color = Palette.edge)
            Text(tr("凭什么这么说"), color = Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
            // Long body texts are built by concatenating several tr calls, and Basis receives the
            // joined string as one paragraph.
            Basis(tr("第 1 条"), tr("加 5:11 · 林前 1:23 · 林前 2:14"), tr("这一条是推出来的，不是经文原话。前提是十字架本身带着冒犯：保罗说「十字架讨厌的地方就没有了」，")+tr("意思是冒犯没了，说明内容被换掉了。反过来，罗 2:14-15 说律法的功用刻在人心里——")+tr("所以无神论者认同「要诚实、要饶恕」是正常的。第 1 条不是说凡他同意的都错，")+tr("而是说本次的落点如果整个不需要神也成立，那讲的是道德。"))
            Basis(tr("第 2 条"), tr("林前 4:6 · 箴 30:6 · 可 7:7-8 · 徒 17:11"), tr("几乎是经文原话。「不可过于圣经所记」「他的言语，你不可加添」；")+tr("耶稣责备的是「将人的吩咐当作道理教导人」。徒 17:11 的庇哩亚人「天天考查圣经，要晓得这道是与不是」")+tr("——第 2 条要求的动作，圣经里本来就有人在做。"))
            Basis(tr("第 3 条"), tr("约 5:39-40 · 路 24:27, 32 · 林前 8:1 · 雅 1:22"), tr("约 5:39-40 是耶稣直接描述的状态：查考了，却没来得生命。路 24:27 是它的正面版本——")+tr("祂亲自把整本圣经讲成指向他自己，24:32 的「心火热」就是查到了的样子。"))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Only this inner row is clickable, so tapping elsewhere on the card does not toggle;
            // its label and chevron both follow the same expanded flag.
            Row(modifier = Modifier.clickable { expanded = !expanded }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(tr(if (expanded) "收起" else "被抓住了怎么问"), color = Palette.amberD, fontSize = 15.sp, fontFamily = Song)
                Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null, modifier = Modifier.size(14.dp), tint = Palette.amberD)
            }
            // Opens the method document page with the id and title given here; the label is not
            // tied to the expanded state.
            Row(modifier = Modifier.clickable { nav.push(Screen.MethodDocPage("09", tr("09 · 换个问法：同一个点，另一条路"))) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(tr("读全文"), color = Palette.ink2, fontSize = 15.sp, fontFamily = Song)
                Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(12.dp), tint = Palette.ink2)
            }
        }
    }
}

/**
 * One rule line: a 22dp numbered circle on the left and, beside it, the sentence with its key
 * phrase in bold over an amber citation line.
 */
@Composable
private fun Rule(no: String, emphasized: String, key: String, ref: String, quote: String) {
    val store = LocalStore.current
    val nav = LocalNav.current
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(22.dp).background(Palette.clayD, CircleShape), contentAlignment = Alignment.Center) {
            Text(no, color = Palette.onClay, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = Song)
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            Text(emphasize(emphasized, key), color = Palette.ink, fontSize = 15.sp, fontFamily = Song, lineHeight = 23.sp)
            // The citation is resolved against the first book only; tapping it opens the cited chapter.
            val parsed = store.books.firstOrNull()?.let { store.parseRefs(ref, it).firstOrNull() }
            // The citation label is built from ref and quote whether or not parsing succeeded, so
            // it always shows and only its clickability depends on the parse.
            val refLabel = tr("{0}「{1}」", ref, quote)
            Text(
                refLabel,
                modifier = if (parsed == null) Modifier else Modifier.clickable {
                    nav.push(Screen.Chapter(parsed.book, parsed.chapter, parsed.verses.firstOrNull()))
                },
                color = Palette.amberD, fontSize = 12.sp, fontFamily = Song, lineHeight = 18.sp,
            )
        }
    }
}

// 「底座」卡：标题与副题同行，下接正文。
@Composable
private fun Basis(title: String, sub: String, body: String) {
    // Title uses the default font family, while sub and body use Song, so the label keeps a
    // different look from the reference and the text.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Text(title, color = Palette.clayD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = Palette.amberD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
        }
        Text(body, color = Palette.ink2, fontSize = 12.sp, fontFamily = Song, lineHeight = 18.sp)
    }
}

// 加粗文中首次出现的关键词（无命中则原样）。
private fun emphasize(text: String, key: String): AnnotatedString = buildAnnotatedString {
    // indexOf finds only the first match; for text "abcd" and key "bc", i = 1, giving "a", then
    // bold "bc", then "d"; an empty key gives i = 0, so nothing visible is bolded and the text is
    // unchanged.
    val i = text.indexOf(key)
    if (i < 0) append(text) else {
        append(text.substring(0, i))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(key) }
        append(text.substring(i + key.length))
    }
}

// 短评条：左为评语，右为追问。
@Composable
private fun Caught(feedback: String, question: String) {
    // The pale clay background sets each follow-up row apart from the rule lines above it in the
    // same card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.clayBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(feedback, color = Palette.clayD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
        Text(
            tr("追问：{0}", question),
            color = Palette.ink,
            fontSize = 13.sp,
            fontFamily = Song,
        )
    }
}

/* ═══════════════════════════════════════════════════════════════════════════
 *  规则卡
 * ═══════════════════════════════════════════════════════════════════════════ */
@Composable
private fun FieldRules() {
    // Each Triple is (figure, name, description); the first figure is a literal and not passed
    // through tr, unlike the other three.
    val rules = listOf(
        Triple("30%", tr("我说话的上限"), tr("会后自查第一条：超过 30% 就是我在讲课，不是在带组。")),
        Triple(tr("7 秒"), tr("问完之后的沉默"), tr("问完数七秒再开口。最好的答案通常在第五秒之后。")),
        Triple(tr("30 秒"), tr("一次回应的上限"), tr("超过 30 秒的分享，温和地接一句「这一点我们待会儿接着说」。")),
        Triple(tr("0 人"), tr("允许全程不说话的人数"), tr("每个人都要开口，哪怕只是读一节经文。")),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The Triple is destructured directly in the lambda parameters, in the order the list
        // declares.
        rules.forEach { (num, name, desc) ->
            Row(Modifier.card(12), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The fixed 56dp width lines the names up in one column whatever width each figure
                // has.
                Text(
                    text = num,
                    color = Palette.clayD,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(56.dp)
                )
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = name,
                        color = Palette.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Song
                    )
                    Text(
                        text = desc,
                        color = Palette.ink2,
                        fontSize = 15.sp,
                        fontFamily = Song,
                        lineHeight = 22.sp
                    )
                }
            }
        }
    }
}

/**
 * Section with a heading and an amber "全部 n" link; when count is 0 the link is hidden and a
 * placeholder replaces content, which is then never invoked, while a negative count hides the link
 * but still shows content.
 */
@Composable
private fun Block(
    title: String,
    count: Int,
    onSeeAll: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = Palette.ink2, fontSize = 13.sp, fontFamily = Song, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            if (count > 0) {
                Text(
                    tr("全部 {0}", count), color = Palette.amberD, fontSize = 13.sp, fontFamily = Song,
                    modifier = Modifier.clickable(onClick = onSeeAll)
                )
            }
        }
        if (count == 0) {
            Text(tr("还没有"), color = Palette.ink2, fontSize = 14.sp, fontFamily = Song)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
        }
    }
}

/**
 * Declared on RowScope so weight(1f) is available; the four stats placed in one Row split its
 * width equally.
 */
@Composable
private fun RowScope.Stat(label: String, value: Int) {
    Column(
        modifier = Modifier
            .weight(1f)
            .card(radius = 10),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The value is printed as a bare integer with no grouping or unit.
        Text("$value", color = Palette.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Ming)
        Text(label, color = Palette.ink2, fontSize = 12.sp, fontFamily = Song)
    }
}

// Compact clickable card: small amber caption above a value of up to two lines.
@Composable internal fun MiniRow(label: String, value: String, onClick: () -> Unit) {
    // The value is capped at two lines, so long verse or note text is cut off inside the card.
    Column(Modifier.card(12).clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, fontFamily = Song, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = Palette.amberD)
        Text(value, fontFamily = Song, fontSize = 15.sp, lineHeight = 22.sp, maxLines = 2, color = Palette.ink)
    }
}

// Installed versionName, or "" when it is missing or the lookup fails.
fun appVersionName(ctx: Context): String =
    runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" }.getOrDefault("")

/**
 * Section heading used on the home page; pair, when given, is a link label and its action shown at
 * the right of the title, and null leaves the title alone.
 */
@Composable
private fun HomeSection(
    title: String,
    pair: Pair<String, () -> Unit>? = null,
    content: @Composable () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Text(
                        title,
                        color = Palette.ink2,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Song
                    )
                    Spacer(Modifier.weight(1f))
                    if (pair != null) {
                        // The link's tap runs pair.second; the title text itself is not clickable.
                        Text(
                            pair.first, color = Palette.amberD, fontSize = 14.sp, fontFamily = Song,
                            modifier = Modifier.clickable(onClick = pair.second)
                        )
                    }
                }
            )
            content()
        })
}

/**
 * Icon, title, right-aligned value and chevron in one tappable card; the value may be an empty
 * string, as in the 方法论 row, which leaves only the chevron on the right.
 */
@Composable
private fun ResourceRow(icon: ImageVector, title: String, value: String, onClick: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.card(12).clickable(onClick = onClick), content = {
            Icon(icon, null, Modifier.size(18.dp), tint = Palette.clayD)
            Text(title, color = Palette.ink, fontSize = 16.sp, fontFamily = Song)
            Spacer(modifier = Modifier.weight(1f))
            Text(value, color = Palette.ink2, fontSize = 13.sp, fontFamily = Song)
            Icon(Icons.Default.ChevronRight, null, Modifier.size(16.dp), tint = Palette.edge)
        })
}

// 我的页：统计、入口卡片，以及笔记 / 领受 / 重点 / 收藏的摘要
@Composable
fun StudyBookScreen() {
    // Profile page: a row of counts, entry rows for the account, method, sharing, content library,
    // group list and update check, then summary blocks that each open their full list.
    val store = LocalStore.current
    val data = LocalUser.current
    val nav = LocalNav.current
    val account = LocalAccount.current

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        PageHeader(tr("我的"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Counts are plain collection sizes; 重点 sums highlights and markedQuestions, 收藏 sums
            // three collections, so e.g. 2 favorites, 1 chapter favourite and 4 favourite
            // questions show 7.
            Stat(tr("笔记"), data.notes.size)
            Stat(tr("重点"), data.highlights.size + data.markedQuestions.size)
            Stat(tr("收藏"), data.favorites.size + data.chapterFavs.size + data.favoriteQuestions.size)
            Stat(tr("领受"), data.insights.size)
        }
        // 账号行 → 账号详情页
        Row(
            Modifier.card(12).clickable { nav.push(Screen.Account) },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.AccountCircle, null, Modifier.size(26.dp), tint = Palette.clayD)
            Column(Modifier.weight(1f)) {
                // A null name shows the login prompt and a null email shows the sign-in hint, so a
                // signed-out account still fills both lines.
                Text(account.name ?: tr("登录"), fontFamily = Song, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Palette.ink)
                Text(account.email ?: tr("谷歌 / 邮箱验证码都行"), fontFamily = Song, fontSize = 13.sp, color = Palette.ink2)
            }
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = Palette.edge)
        }

        // 方法论
        ResourceRow(Icons.Filled.MenuBook, tr("方法论"), "") { nav.push(Screen.Method) }

        // 分享
        ShareAppRow()

        // 内容库
        val content = LocalContentLib.current
        // Content library row; its trailing text depends on the library's pending update count.
        Row(
            Modifier.card(12).clickable { nav.push(Screen.ContentLib) },
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Inventory2, null, Modifier.size(20.dp), tint = Palette.clayD)
            Text(tr("内容库"), fontFamily = Song, fontSize = 16.sp, color = Palette.ink); Spacer(Modifier.weight(1f))
            // A positive count, e.g. 2, shows the count in amber; zero or less shows the download
            // prompt in grey.
            val up = content.updateCount
            Text(if (up > 0) tr("{0} 个有更新", up) else tr("去下载"), fontFamily = Song, fontSize = 13.sp, color = if (up > 0) Palette.amberD else Palette.ink2)
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = Palette.edge)
        }

        // 小组名单; an empty list shows a placeholder rather than "0 人".
        ResourceRow(Icons.Filled.People, tr("小组名单"), if (data.people.isEmpty()) tr("还没有人") else tr("{0} 人", data.people.size)) { nav.push(Screen.People) }

        // 检查更新（手动触发）
        val updater = LocalUpdater.current
        // The tap only starts the check; results appear through updater.message and
        // updater.checking as the updater changes them.
        Row(
            Modifier.card(12).clickable { updater.startCheck(true) },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Refresh, null, Modifier.size(20.dp), tint = Palette.clayD)
            Column(Modifier.weight(1f)) {
                Text(tr("检查更新"), fontFamily = Song, fontSize = 16.sp, color = Palette.ink)
                // The message line appears only when the updater has one, so the row is a single
                // line until then.
                updater.message?.let { Text(it, fontFamily = Song, fontSize = 13.sp, color = Palette.ink2) }
            }
            // While checking, the right side shows the in-progress label; otherwise the installed
            // version from appVersionName, which falls back to an empty string.
            Text(if (updater.checking) tr("查询中…") else tr("当前 {0}", appVersionName(LocalContext.current)), fontFamily = Song, fontSize = 13.sp, color = Palette.ink2)
        }

        // 笔记
        Block(tr("笔记"), data.notes.size, { nav.push(Screen.Notes) }) {
            // studyBookRecentNotes returns a composable lambda built from data, store and nav, and
            // the trailing () invokes it here, inside Block.
            studyBookRecentNotes(data, store, nav)()
        }
        // 领受：最近 5 条
        Block(tr("领受"), data.insights.size, { nav.push(Screen.Insights) }) {
            // Up to five insights; each opens its chapter with study = true, and an unresolved
            // book makes the tap do nothing.
            data.insightList.take(5).forEach { ins ->
                val b = store.book(ins.bookId)
                MiniRow("${tr(ins.bookName)} ${ins.chapter}", ins.text) {
                    if (b != null) nav.push(Screen.Chapter(b, ins.chapter, study = true))
                }
            }
        }
        // 重点：最近 5 处标记的经节
        Block(tr("重点"), data.highlights.size + data.markedQuestions.size, { nav.push(Screen.Highlights) }) {
            // Up to five marked verses, each labelled book chapter:verse with that verse's text
            // from the store; the tap opens the chapter at that verse.
            data.markedVerses.take(5).forEach { mk ->
                val b = store.book(mk.key.book)
                MiniRow("${tr(b?.name ?: "")} ${mk.key.chapter}:${mk.key.verse}", store.verseText(mk.key)) {
                    if (b != null) nav.push(Screen.Chapter(b, mk.key.chapter, mk.key.verse))
                }
            }
        }
        // 收藏：整章收藏 + 单节收藏
        Block(tr("收藏"), data.favorites.size + data.chapterFavs.size, { nav.push(Screen.Favorites) }) {
            data.favoriteChapters.take(3).forEach { f ->
                val b = store.book(f.bookId)
                MiniRow("${tr(f.bookName)} ${f.chapter}", tr("整章收藏")) {
                    if (b != null) nav.push(Screen.Chapter(b, f.chapter))
                }
            }
            // Only the map keys are used; which three appear follows the map's iteration order.
            data.favorites.entries.take(3).forEach { (k, _) ->
                val b = store.book(k.book)
                MiniRow("${tr(b?.name ?: "")} ${k.chapter}:${k.verse}", store.verseText(k)) {
                    if (b != null) nav.push(Screen.Chapter(b, k.chapter, k.verse))
                }
            }
        }

        SiblingAppsSection()
    }
}

// Row that shares the app text through the system chooser; the trailing label copies it
// to the clipboard and shows a confirmation for two seconds.
@Composable
private fun ShareAppRow() {
    val context = LocalContext.current
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied: turning it true starts a two-second wait that resets it, and the reset
    // relaunches the effect, which then does nothing; tapping again while still true does not
    // restart the timer.
    LaunchedEffect(copied) { if (copied) { delay(2000); copied = false } }
    Row(Modifier.card(12)
        .clickable {
            // Any exception from startActivity is caught and dropped, so a failed launch leaves
            // the screen as it was.
            runCatching {
                context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, ShareApp.text)
                        },
                        tr("发给别人"),
                    ),
                )
            }
        },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Share, null, Modifier.size(20.dp), tint = Palette.clayD)
        Text(tr("发给别人"), color = Palette.ink, fontSize = 16.sp, fontFamily = Song)
        Spacer(Modifier.weight(1f))
        // This label has its own clickable, which takes taps on it, so they copy the text instead
        // of opening the share chooser of the surrounding row.
        Text(tr(if (copied) "已复制" else "复制链接"),
            modifier = Modifier.clickable {
                // getSystemService can return null, and the safe call then skips setting the clip.
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText(tr("查到"), ShareApp.text))
                copied = true
            }.padding(horizontal = 4.dp, vertical = 4.dp),
            color = if (copied) Palette.leafD else Palette.amberD, fontSize = 13.sp, fontFamily = Song)
    }
}

// 方法对照: two chips pick the card shown below them, 三条判准 (CriteriaCard) or 带组现场 (FieldRules).
@Composable
private fun CompareChip() {
    // false selects the criteria card and true the field rules; the choice lives only as long as
    // this composable.
    var field by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip pairs its Boolean with a label and counts as selected when field equals
            // it, which sets its fill, border and text colour; a tap stores that Boolean.
            listOf(false to tr("三条判准"), true to tr("带组现场")).forEach { (f, label) ->
                Text(label, Modifier.background(if (field == f) Palette.clayBg else Palette.card, RoundedCornerShape(16.dp))
                    .border(1.dp, if (field == f) Palette.clayD else Palette.edge, RoundedCornerShape(16.dp))
                    .clickable { field = f }.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (field == f) Palette.clayD else Palette.ink2, fontSize = 13.sp, fontFamily = Song)
            }
        }
        // Only the selected card is composed, so switching disposes the other one together with
        // any state it remembered.
        if (field) FieldRules() else CriteriaCard()
    }
}
