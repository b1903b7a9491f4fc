/*
 * Runs the networked features against the servers StandIns starts, and checks each feature end to
 * end through the UI or the classes directly. The features are code sign-in, deep-link sign-in and
 * account deletion, cloud sync between two data files, content packs, the online version,
 * self-update, sibling apps and chapter recordings. NetworkTest launches MainActivity through a
 * rule chain that first prepares StandIns, settings and, for deep-link tests, the launch link. Its
 * helpers keep the main looper turning while waiting. NetworkRulesTest checks the rules under
 * those jobs directly: merge with tombstones, the cloud encoding, pack checks, update branches and
 * catalog parsing.
 */
package app.elvarix.chadao

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.elvarix.chadao.stubs.StandIns
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** Account, sync, content packs, online version, self-update, sibling apps and recordings against the stand-ins in stubs/. */
@RunWith(AndroidJUnit4::class)
class NetworkTest {
    /**
     * The test's application context, used to build intents, read and write files and preferences,
     * and make Account, Sync and UserData instances.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The launch intent is shared and mutable. The outer rule can set its data before the scenario
     * rule starts the activity with it.
     */
    private val launch = Intent(app, MainActivity::class.java)
    /**
     * Wraps an ActivityScenarioRule in a Compose test rule. The lambda fetches the running
     * activity through onActivity, and a!! throws if none is running.
     */
    private val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(launch)) { r ->
        var a: MainActivity? = null; r.scenario.onActivity { a = it }; a!!
    }

    // Stand-ins up, and the hourly automatic update check counted as done, before MainActivity starts;
    // the deep-link test starts it from the link the stand-in's Google round trip ends on.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, d ->
        object : Statement() {
            // Runs before the scenario rule starts MainActivity. StandIns must be up first,
            // because googleCallback opens a connection to them. commit() writes the preference
            // synchronously, so the activity reads it on start.
            override fun evaluate() {
                StandIns.start()
                app.getSharedPreferences("settings", 0).edit().putLong("updateLastCheck", System.currentTimeMillis()).commit()
                // Only test methods whose names begin with deepLink get the link as launch data.
                if (d.methodName.startsWith("deepLink")) launch.data = Uri.parse(googleCallback())
                base.evaluate()
            }
        }
    }.around(compose)

    companion object {
        // StandIns.start runs before every test, while stop runs once after the whole class.
        @AfterClass @JvmStatic fun down() = StandIns.stop()
    }

    /**
     * Unlike ListsTest, this helper clicks the first node with the label.
     */
    private fun tab(label: String) = compose.onAllNodesWithText(label).onFirst().performClick()
    /**
     * Needs a node with both the text and a click action. The scroll is attempted inside
     * runCatching, because performScrollTo fails for nodes outside a scrollable container. The
     * OnClick semantics action is then invoked directly.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Checks intents started by the activity first, then by the application; nextStartedActivity
     * consumes the intent it returns.
     */
    private fun started() = shadowOf(compose.activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
    /**
     * With a label, finds the editable field showing that label; without one, there must be
     * exactly one editable field on screen.
     */
    private fun field(label: String? = null) = compose.onNode(if (label == null) hasSetTextAction() else hasSetTextAction() and hasText(label))
    /**
     * Waits, through until, for at least one node with the text, or containing it when substring
     * is true.
     */
    private fun waitText(text: String, substring: Boolean = false) = until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Asks the server under Supabase.BASE for the code it issued to this address.
     */
    private fun codeFor(mail: String) = URL("${Supabase.BASE}/standin/code?email=$mail").readText()

    /**
     * Signs in by email code and waits for the 同步好了 status that follows sign-in.
     */
    private fun signIn(mail: String) {
        tab("我的"); click("谷歌 / 邮箱验证码都行")
        field("邮箱").performTextInput(mail); click("发送验证码"); waitText("验证码发到", true)
        field("验证码").performTextInput(codeFor(mail)); click("登录"); waitText("同步好了")
    }

    private fun openJohn(ch: String) {
        tab("书目"); compose.onNode(hasScrollToKeyAction()).performScrollToKey("JHN")
        compose.onNodeWithText("约翰福音").performClick()
        // The chapter number can appear on more than one node, so the first is tapped.
        compose.onAllNodesWithText(ch).onFirst().performClick()
    }

    /** Waits while turning the main looper, where Dispatchers.Main work (merge, Reader, Updater) runs. */
    private fun until(cond: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).runOneTask(); cond() }

    /** Runs a suspend call off the main thread while the test keeps the main looper turning. */
    private fun <T> await(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        until { job.isCompleted }
        // By this point the job has finished, so await returns its result at once or rethrows the
        // block's exception.
        return runBlocking { job.await() }
    }

    @Test fun accountSignsInWithCodeAndOut() {
        val mail = "reader@example.com"
        tab("我的"); click("谷歌 / 邮箱验证码都行")
        // The Google button is shown but must not be enabled.
        compose.onNode(hasClickAction() and hasText("Google 登录（即将开放）")).assertIsNotEnabled()
        field("邮箱").performTextInput(mail); click("发送验证码"); waitText("验证码发到 $mail 了")
        val first = codeFor(mail)
        // Enters a code that cannot be right: the first code plus one, modulo a million, padded to
        // six digits. For example, "123456" becomes "123457" and "999999" becomes "000000".
        field("验证码").performTextInput(((first.toInt() + 1) % 1_000_000).toString().padStart(6, '0')); click("登录")
        waitText("验证码不对或已过期，重新发一个。")
        // Resends and waits up to ten seconds for the server to hand out a different code.
        click("重新发送"); compose.waitUntil(10_000) { codeFor(mail) != first }
        field("验证码").performTextClearance(); field("验证码").performTextInput(codeFor(mail)); click("登录")
        waitText("同步好了"); compose.onNodeWithText(mail).assertExists()
        click("退出登录"); waitText("换个邮箱")
        // A fresh Account reads no user id, so sign-out cleared the stored state and not just the
        // screen.
        assertNull(Account(app).userId)
        click("换个邮箱"); waitText("发送验证码")
    }

    /**
     * Stops at the first redirect and returns its Location header, the link the Google sign-in
     * round trip ends on.
     */
    private fun googleCallback(): String {
        val c = URL(Account(app).googleUrl()).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return c.getHeaderField("Location")
    }

    @Test fun deepLinkSignsInAndDeleteAccountDropsIt() {
        // Takes the token from the link's fragment: the text after "access_token=" up to the next
        // '&'. For "#access_token=abc&x=1" that is "abc".
        val token = launch.data!!.fragment!!.substringAfter("access_token=").substringBefore('&')
        tab("我的"); waitText("google.user@example.com"); click("google.user@example.com")
        click("删除账号及全部云端数据"); click("删除"); waitText("发送验证码")
        // After deletion the old access token is refused with 401.
        assertEquals(401, Supabase.request("/auth/v1/user", bearer = token).first)
    }

    @Test fun noteFromAnotherDeviceArrivesThroughTheCloud() {
        signIn("two.devices@example.com")
        // A second UserData whose files directory is a subfolder, so its data file stays separate
        // from the app's own.
        val other = UserData(object : ContextWrapper(app) {
            override fun getFilesDir() = File(app.filesDir, "other-device").apply { mkdirs() }
        })
        other.setNote(VerseKey("JHN", 3, 1), "另一台设备上的笔记")
        // Syncs the other data file to the cloud off the main thread. Tapping 立即同步 then makes the
        // app pull and merge it into userdata.json.
        await { Sync(app).sync(Account(app), other) }
        click("立即同步")
        val mine = File(app.filesDir, "userdata.json")
        until { mine.exists() && mine.readText().contains("另一台设备上的笔记") }
        waitText("立即同步")  // the push after the merge has ended too, so no state write outlives the test
    }

    @Test fun syncStopsOnRefusedLoginAndUnreadableCloudData() {
        val mail = "rules@example.com"
        val account = Account(app)
        val sync = Sync(app)
        val user = UserData(app)
        // Signs in outside the UI; the test expects null from signInWithCode when the code is
        // right.
        runBlocking { account.sendCode(mail); assertNull(account.signInWithCode(mail, codeFor(mail))) }
        // Builds a sync row whose userdata blob is text that cannot be decoded.
        val garbage = buildJsonObject { put("user_id", account.userId); putJsonObject("blobs") { put("userdata", "??") } }
        // Writes that row directly with the user's token; on_conflict=user_id makes the insert
        // replace any existing row for the user.
        assertEquals(201, Supabase.request("/rest/v1/chadao_sync_documents?on_conflict=user_id", "POST", garbage.toString(), account.accessToken()).first)
        await { sync.sync(account, user) }
        // Sync must stop with this state, and the check below confirms the unreadable cloud blob
        // was left unchanged.
        assertEquals("云端数据读不懂，已暂停同步", sync.state)
        val (_, cloud) = Supabase.request("/rest/v1/chadao_sync_documents?select=blobs&user_id=eq.${account.userId}", bearer = account.accessToken())
        assertEquals(JsonPrimitive("??"), kotlinx.serialization.json.Json.parseToJsonElement(cloud).jsonArray[0].jsonObject["blobs"]!!.jsonObject["userdata"])
        // Logging out revokes the token, so the next sync must report an expired login and leave
        // the last-sync time at 0.
        Supabase.request("/auth/v1/logout", "POST", bearer = account.accessToken())
        await { sync.sync(account, user) }
        assertEquals("登录已过期，请重新登录", sync.state)
        assertEquals(0L, sync.getLastSync())
    }

    @Test fun contentPackDownloadsAndRemoves() {
        tab("我的"); click("内容库")
        waitText("约翰福音查经·前两课"); compose.onNodeWithText("2 个文件 · 0 MB").assertExists()
        click("下载"); waitText("删掉")
        // An installed pack's lesson lands under files/content, and packs.json records the pack
        // id.
        val lesson = File(app.filesDir, "content/lessons/jhn-1.json")
        assertTrue(lesson.exists() && File(app.filesDir, "packs.json").readText().contains("jhn-lessons"))
        click("删掉"); waitText("下载")
        assertFalse(lesson.exists())
        // Points the pack index at an address that yields no list; the error shows, yet the
        // address is still saved in the packIndexURL setting.
        click("修改"); field().performTextClearance(); field().performTextInput("https://content-host.example/nothing.json")
        click("用这个地址"); waitText("取不到内容清单：检查网络或地址")
        assertEquals("https://content-host.example/nothing.json", app.getSharedPreferences("settings", 0).getString("packIndexURL", null))
        // 恢复默认 puts Content.DEFAULT_INDEX back on screen.
        click("修改"); click("恢复默认"); waitText(Content.DEFAULT_INDEX)
    }

    @Test fun onlineVersionReadsChapterFromProxy() {
        openJohn("3")
        compose.onNodeWithContentDescription("更多").performClick()
        click("主版本"); click("中文标准译本（简体）")
        // The online text carries a prefix, so the waits match on a substring.
        waitText("【在线】有一个法利赛人，名叫尼哥底母，是犹太人的官。", true)
        waitText("【在线】风随着意思吹，凡从圣灵生的，也是如此。", true)
    }

    @Test fun updateCheckOffersNewerVersionAndHandsApkToInstaller() {
        tab("我的"); click("检查更新"); waitText("有新版本 1.0.15")
        // Without install permission, the first tap asks for it and opens the unknown-sources
        // settings screen.
        click("立即更新"); waitText("请先允许「查到」安装应用，然后回来再点一次")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("立即更新")
        // peek leaves the intent in place so that started() can consume it below.
        compose.waitUntil(20_000) { (shadowOf(compose.activity).peekNextStartedActivity() ?: shadowOf(app).peekNextStartedActivity()) != null }
        assertEquals("application/vnd.android.package-archive", started().type)
        // The downloaded file is named after versionCode 17 and must equal the APK served for
        // 1.0.15 byte for byte.
        assertArrayEquals(File("stubs/update/chadao-1.0.15.apk").readBytes(), File(app.getExternalFilesDir(null), "chadao-17.apk").readBytes())
    }

    @Test fun siblingAppsShowRemoteCatalogAndOpenLink() {
        tab("我的"); waitText("我们的其他应用")
        // 节期 must not appear in the list; 每日读经 must open its link.
        compose.onNodeWithText("节期").assertDoesNotExist()
        click("每日读经")
        assertEquals("https://dujing.example/", started().dataString)
    }

    @Test fun recordingIsFetchedAndCached() {
        // Registers media info for John 3's recording so the shadow player can prepare it: 30 000
        // ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Reader.humanUrl("JHN", 3)), ShadowMediaPlayer.MediaInfo(30_000, 0))
        openJohn("3")
        compose.onNodeWithContentDescription("朗读本章").performClick()
        val cached = File(app.cacheDir, "chapter-audio/JHN-3.mp3")
        until { cached.exists() }
        // The cached recording must equal the served file byte for byte.
        assertArrayEquals(File("stubs/recordings/43_003.mp3").readBytes(), cached.readBytes())
        // Chapter 2 has no recording (the stand-in answers 404, the player fails): the system voice reads it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Reader.humanUrl("JHN", 2)), java.io.IOException("404"))
        compose.onNodeWithContentDescription("上一章").performClick()
        compose.onNodeWithContentDescription("朗读本章").performClick()
        until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // If nothing has been spoken yet, the test fires the engine's init listener with SUCCESS
        // itself.
        if (tts.lastSpokenText == null) tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        until { tts.lastSpokenText != null }
        // A failed recording leaves no cached file.
        assertFalse(File(app.cacheDir, "chapter-audio/JHN-2.mp3").exists())
    }
}

/** The rules the network jobs rest on: merge, cloud shape, pack checks, update branches, sibling catalog. */
@RunWith(AndroidJUnit4::class)
class NetworkRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val k1 = VerseKey("JHN", 3, 1)
    private val k2 = VerseKey("JHN", 3, 2)
    private val k3 = VerseKey("JHN", 3, 3)

    /**
     * Clearing k2 with an empty string stands as a local deletion that is newer than the remote
     * copy, which is an hour old. merge returns true when anything changed; merging the data's own
     * snapshot at the end must return false.
     */
    @Test fun mergeKeepsNewerEditsAndHonoursTombstones() {
        val u = UserData(app)
        val now = System.currentTimeMillis()
        u.setNote(k1, "local"); u.setNote(k2, "gone"); u.setNote(k2, "")
        assertTrue(u.merge(UserFile(
            notes = listOf(Note(k1, "older remote", now - 60_000), Note(k2, "stale remote", now - 60_000), Note(k3, "remote", now)),
            favorites = listOf(FavItem(k1, now)),
            deleted = mapOf(UserData.favId(k1) to now + 1),
        )))
        assertEquals("local", u.notes[k1]?.text)
        assertNull(u.notes[k2])
        assertEquals("remote", u.notes[k3]?.text)
        assertFalse(u.isFavorite(k1))
        // A newer remote edit wins, and a tombstone older than a local edit leaves the edit standing.
        u.merge(UserFile(notes = listOf(Note(k1, "newer remote", System.currentTimeMillis() + 60_000)), deleted = mapOf(UserData.noteId(k3) to now - 1)))
        assertEquals("newer remote", u.notes[k1]?.text)
        assertEquals("remote", u.notes[k3]?.text)
        // A person added after a tombstone for the name outlives it; a newer tombstone removes.
        u.addPerson("甲")
        // Person tombstones are keyed by name. 甲 was added after now - 1, and 乙 from Member.new is
        // also newer, so both survive.
        u.merge(UserFile(people = listOf(Member.new("乙")), deleted = mapOf("person:甲" to now - 1, "person:乙" to now - 1)))
        assertEquals(listOf("甲", "乙"), u.people.map { it.name })
        u.merge(UserFile(deleted = mapOf("person:乙" to System.currentTimeMillis() + 60_000)))
        assertEquals(listOf("甲"), u.people.map { it.name })
        assertFalse(u.merge(u.snapshot()))
    }

    @Test fun cloudShapeRoundTripsAndConvertsAppleTime() {
        // 978 307 200 000 ms maps to 0.0 Apple seconds, and 1.0 Apple seconds maps back to that
        // plus 1000 ms. Values this large are taken as milliseconds already, and non-numeric
        // values become 0.
        assertEquals(0.0, CloudShape.msToApple(978_307_200_000L), 0.0)
        assertEquals(978_307_201_000L, CloudShape.toMs(JsonPrimitive(1.0)))
        assertEquals(1_700_000_000_000L, CloudShape.toMs(JsonPrimitive(1_700_000_000_000L)))
        assertEquals(0L, CloudShape.toMs(JsonPrimitive("soon")))
        val f = UserFile(
            favorites = listOf(FavItem(k1, 1_700_000_000_000L)),
            notes = listOf(Note(k2, "笔记", 1_700_000_001_000L)),
            highlights = listOf(VerseMark(k3, "amber", 1_700_000_002_000L)),
            deleted = mapOf(UserData.noteId(k1) to 1_700_000_003_000L),
        )
        val wire = CloudShape.encode(f)
        // Element 1 of the favourites array holds the time in Apple seconds: 1 700 000 000 - 978
        // 307 200 = 721 692 800.0.
        assertEquals(1_700_000_000_000L / 1000.0 - 978_307_200, (wire["favorites"]!!.jsonArray[1] as JsonPrimitive).content.toDouble(), 1e-6)
        // Decoding the encoded file must give back an equal UserFile.
        assertEquals(f, CloudShape.decode(wire))
    }

    @Test fun contentSeesUpdatesAndKeepsFilesInsideRoot() {
        // Pack p is installed with hash aaa and pack q is installed without a hash.
        File(app.filesDir, "packs.json").writeText("""{"p":{"id":"p","name":"P","hash":"aaa"},"q":{"id":"q","name":"Q"}}""")
        val c = Content(app)
        // An update is needed only when the installed pack and the offered pack both have hashes
        // and the hashes differ. A missing hash on either side, or a pack not yet installed, gives
        // false.
        assertTrue(c.needsUpdate(PackInfo("p", "P", hash = "bbb")))
        assertFalse(c.needsUpdate(PackInfo("p", "P", hash = "aaa")))
        assertFalse(c.needsUpdate(PackInfo("p", "P")))
        assertFalse(c.needsUpdate(PackInfo("q", "Q", hash = "bbb")))
        assertFalse(c.needsUpdate(PackInfo("new", "N", hash = "bbb")))
        // inRoot resolves a path under root to its canonical file. It returns null for anything
        // outside: a climb with "..", the root itself, or a sibling folder whose name begins with
        // the root's name.
        assertEquals(File(c.root, "lessons/a.json").canonicalFile, c.inRoot("lessons/a.json"))
        assertNull(c.inRoot("../packs.json"))
        assertNull(c.inRoot("lessons/../../x"))
        assertNull(c.inRoot("."))
        assertNull(c.inRoot("../content2/x"))
    }

    @Test fun updaterCheckBranches() {
        // This test starts StandIns itself, and the finally block stops it.
        StandIns.start()
        try {
            val prefs = app.getSharedPreferences("settings", 0)
            val up = Updater(app, prefs)
            runBlocking { up.check(manual = false) }
            assertEquals(17, up.found?.versionCode)
            up.skip()
            // Removing the last-check time lets the next automatic check run.
            prefs.edit().remove("updateLastCheck").commit()
            runBlocking { up.check(manual = false) }
            assertNull(up.found)                                  // skipped version stays quiet on automatic checks
            runBlocking { up.check(manual = true) }
            assertEquals(17, up.found?.versionCode)              // ... but a manual check offers it
            up.dismiss()
            runBlocking { up.check(manual = false) }
            assertNull(up.found)                                  // within the hour: no check at all
            // Marks the installed version as 17, so a manual check reports the app as up to date.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 17
            runBlocking { up.check(manual = true) }
            assertEquals("已经是最新版（1.0.15）", up.message)
            // Points the update feed at stubs/none.json; the finally block clears this property
            // again.
            System.setProperty("standins.updateFeed", "stubs/none.json")
            runBlocking { up.check(manual = true) }
            assertEquals("查不到更新，检查一下网络", up.message)
        } finally {
            System.clearProperty("standins.updateFeed"); StandIns.stop()
        }
    }

    @Test fun siblingCatalogParsesAndPicksText() {
        // Reads the catalog bundled with the app; pick returns the text for the current language.
        val bundled = SiblingAppsCatalog.local(app)!!
        assertEquals("同一团队的其他应用", SiblingAppsCatalog.pick(bundled.page["title"]))
        // Among apps other than this one, only shige has an Android target.
        assertEquals(listOf("shige"), bundled.apps.filter { it.id != SiblingAppsCatalog.SELF_ID && it.androidTarget != null }.map { it.id })
        // parse returns null for a catalog without apps and for text that is not JSON.
        assertNull(SiblingAppsCatalog.parse("""{"page":{}}"""))
        assertNull(SiblingAppsCatalog.parse("not json"))
        val c = SiblingAppsCatalog.parse("""{"apps":[{"id":"x","name":{"en":"X"},"web":"https://x.example/","android":"a"}]}""")!!
        // The test expects the web address as androidTarget even though the entry's android field
        // is "a".
        assertEquals("https://x.example/", c.apps[0].androidTarget)
        assertNull(c.apps[0].icon)
        assertEquals("X", SiblingAppsCatalog.pick(c.apps[0].name))
        // pick returns an empty string for a null map.
        assertEquals("", SiblingAppsCatalog.pick(null))
        Lang.set(Lang.EN)
        // With Lang set to EN, pick returns the "en" text. The finally block restores ZH so later
        // tests see the default language.
        try { assertEquals("Y", SiblingAppsCatalog.pick(mapOf("zh-CN" to "乙", "en" to "Y"))) } finally { Lang.set(Lang.ZH) }
    }
}
