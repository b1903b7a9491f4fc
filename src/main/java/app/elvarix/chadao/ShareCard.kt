/*
 * Renders a group Bible-study preparation sheet into one tall PNG bitmap, then either saves it to
 * the gallery or writes it to the cache for sharing. render works in two passes. It first builds
 * every StaticLayout and adds up their heights to get the logical canvas height, then asks
 * outputScale for a pixel density. It then draws everything in 540-wide logical units on a Canvas
 * scaled by that density. saveToGallery and shareFile only encode a bitmap that render has already
 * produced.
 */
package app.elvarix.chadao

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.File
import java.io.FileOutputStream

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 「小组预备」分享长图：一次渲染为 PNG，可保存到相册或分享。
 */
object ShareCard {

    /** 逻辑画布宽。 */
    private const val W = 540f
    /**
     * Horizontal margin on both sides, which leaves a content width of 540 − 48 = 492.
     */
    private const val PAD = 24f

    /** 输出位图的面积上限（像素数）。 */
    const val MAX_AREA = 1.6E7
    /** 输出位图的最大高度（像素）。 */
    const val MAX_HEIGHT = 8000

    /**
     * 输出像素密度：最高 2x，按面积上限与最大边 [MAX_HEIGHT] 封顶并向下取到 0.01；
     * 过小时回退 0.5x，仍超出最大边则按最大边反算，最低 0.1x。
     */
    internal fun outputScale(logicalH: Float): Float {
        // A non-positive height takes the full 2x density without running the cap formulas.
        if (logicalH <= 0f) return 2f
        // 面积上限
        val areaCap = sqrt(MAX_AREA / (W * logicalH))
        // areaCap solves W·h·s² = MAX_AREA for s. For h = 5000 it is sqrt(1.6e7 / 2.7e6) ≈ 2.43,
        // while edgeCap is 8000 / 5000 = 1.6.
        val h = logicalH.toDouble()
        // 最大边上限
        val edgeCap = MAX_HEIGHT / h
        // Takes the smallest of 2, areaCap and edgeCap, floored to two decimals. For h = 5000 that
        // is 1.6, so the output is 8000 px tall. For h = 1000 the 2x cap wins and the output is
        // 2000 px.
        var s = (floor(minOf(2.0, minOf(areaCap, edgeCap)) * 100.0) / 100.0).toFloat()
        if (s < 0.5f && Math.round(logicalH * 0.5f) <= MAX_HEIGHT) s = 0.5f
        // The result is never below 0.1, however tall the content is.
        return max(0.1f, if (Math.round(logicalH * s) > MAX_HEIGHT) (7999.5 / h).toFloat() else s)
    }

    /**
     * Serif paints load the bundled font resource. Sans paints switch to the bold typeface only at
     * weight 600 or more, so the weights 600 and 700 used in render look the same.
     */
    private fun paint(ctx: Context, size: Float, color: Int, weight: Int = 400, serif: Boolean = false): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = size
            this.color = color
            typeface = if (serif) ResourcesCompat.getFont(ctx, R.font.noto_serif_sc)
            else Typeface.create(Typeface.SANS_SERIF, if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
            if (weight >= 600 && !serif) isFakeBoldText = false
        }

    /**
     * Lays out text to an integer width with high-quality line breaking and no hyphenation. Font
     * padding is turned off, so the height comes only from the line metrics and the extra spacing.
     */
    private fun layout(text: String, p: TextPaint, w: Float, lh: Float = 0f): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, p, w.toInt())
            .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .run {
                // lh>0 时补足行距，使每行高度固定为 lh
                if (lh > 0) {
                    val fm = p.fontMetrics
                    // descent − ascent is the font's natural line height (ascent is negative). The
                    // difference is added as extra spacing so each line steps by exactly lh.
                    setLineSpacing(lh - (fm.descent - fm.ascent), 1f)
                } else setLineSpacing(0f, 1f)
            }
            .setIncludePad(false)
            .build()

    /**
     * Translating inside save/restore draws the layout with its top-left at (x, y) without leaving
     * the offset on the shared canvas.
     */
    private fun StaticLayout.drawAt(c: Canvas, x: Float, y: Float) {
        c.save(); c.translate(x, y); draw(c); c.restore()
    }

    /**
     * Every y value below is computed before drawing starts, because the canvas height, and so the
     * scale, depends on the total of all blocks.
     */
    fun render(ctx: Context, d: ShareData): Bitmap {
        // ── 文本画笔 ──
        val tEyebrow = paint(ctx, 15.5f, 0xFF7A7060.toInt())
        val tPassage = paint(ctx, 16f, 0xFFA24B2A.toInt(), 600)
        val tTitle = paint(ctx, 37f, 0xFF1E1A15.toInt(), 700, serif = true)
        val tKPassage = paint(ctx, 18f, 0xFF2A241C.toInt(), 600)
        val tSeg = paint(ctx, 15.5f, 0xFF6D6455.toInt())
        val tQRef = paint(ctx, 16f, 0xFFA24B2A.toInt(), 600)
        val tQText = paint(ctx, 21f, 0xFF221E18.toInt())
        val tNum = paint(ctx, 16f, 0xFFA24B2A.toInt(), 700)

        // ── 布局 ──
        val CW = W - PAD * 2 // 492
        // The eyebrow text sits at y = 26, and the title starts at 62.
        val titleY = 36 + 26f

        val stTitle = layout(d.title, tTitle, CW, 47f)
        // The key-meta box starts 16 below the bottom of the title.
        val kmTop = titleY + (stTitle.height + 16)

        // key-meta 框（左侧色条 4，左右内边距 16）
        val kmW = CW - 4 - 16f * 2
        val kmPassage = layout("聚会前请先通读 ${d.passageLabel}（约 ${d.readMinutes} 分钟），带着下面 ${d.questions.size} 个问题预备：", tKPassage, kmW, 27f)
        val kmSegments = if (d.segments.isNotEmpty()) layout("分段读经建议：${d.segments}", tSeg, kmW, 22.5f) else null
        // Inside the box: 14 top padding plus kmPassage, then kmSegments plus a 6 gap when present.
        // The box adds 14 more at the bottom.
        val kmInner = kmPassage.height + 14 + (kmSegments?.let { it.height + 6 } ?: 0)
        val kmH = kmInner + 14
        // kmInner already includes the 14 top padding, and the box is kmInner + 14 tall. Adding 36
        // therefore leaves a 22 gap between the box bottom and the first question.
        var y = kmInner + 36 + kmTop

        // Stores each question's two layouts with the absolute y values they were measured at, so
        // the drawing pass repeats no arithmetic.
        class Blk(val meta: StaticLayout, val body: StaticLayout, val y: Float, val divY: Float?)
        val qb = d.questions.mapIndexed { i, q ->
            val meta = layout(if (q.basis.isNotEmpty()) "${q.kind} · ${q.basis}" else q.kind, tQRef, CW - 30, 22.5f)
            val body = layout(q.text, tQText, CW - 30, 32.76f)
            /**
             * next is the bottom of the body text. The body starts 6 below the meta line.
             */
            var next = meta.height + 6 + body.height + y
            // 非末题：题后 16 处画分隔线，线后再空 16
            val divY = if (i < d.questions.size - 1) (next + 16).also { next = it + 16 } else null
            val blk = Blk(meta, body, y, divY)
            y = next
            blk
        }
        // The full-width separator sits 22 below the last question, and the footer starts 18 below
        // it.
        val sepY = y + 22
        val footY = sepY + 18

        // ── 页脚尺寸：右侧二维码胶囊，左侧署名 ──
        val qrHint = "groupstudy.example · ${d.bookName} ${d.chapter}"
        val tCybHead = paint(ctx, 14f, 0xFF241F18.toInt(), 600)
        val tCybBody = paint(ctx, 12.5f, 0xFF6F6657.toInt())
        // The QR pill's text column is as wide as the wider of its two right-aligned lines plus 8.
        // That 8 acts as the pill's left padding, since cybW adds cybPad only once, on the right.
        val cybTextW = ceil(maxOf(tCybHead.measureText("扫码直达读经"), tCybBody.measureText(qrHint))) + 8f
        val cybPad = 8f
        val codeSize = 68f
        val gap = 9f
        val cybW = cybTextW + gap + codeSize + cybPad
        // The left footer text gets whatever width the pill leaves, less a 12 gap, but never less
        // than 200.
        val footTextW = max(200f, CW - cybW - 12)
        val footLine = "${d.bookName} ${d.chapter} ${d.unit}小组预备 · 无剧透版"
        val cybH = 2 * cybPad + codeSize
        val tFoot = paint(ctx, 13.5f, 0xFF7A7060.toInt())
        // 字号逐级缩小，直到页脚一行放得下
        for (sz in listOf(13.5f, 13.0f, 12.5f, 12.0f, 11.5f, 11.0f)) {
            tFoot.textSize = sz
            if (tFoot.measureText(footLine) <= footTextW) break
        }
        // The pill is 8 + 68 + 8 = 84 tall, which is more than the 53 the left column needs, so
        // footH is 84.
        val footH = max(cybH, 53f)

        // ── 画布：渐变底铺满全高 ──
        val canvasH = ceil(footY + footH + 24)
        val S = outputScale(canvasH)
        // The bitmap height is clamped to MAX_HEIGHT and both sides are at least 1 pixel. Drawing
        // past the clamp falls outside the bitmap.
        val bitmap = Bitmap.createBitmap(
            max(1, Math.round(W * S)),
            min(MAX_HEIGHT, max(1, Math.round(canvasH * S))),
            Bitmap.Config.ARGB_8888
        )
        val cv = Canvas(bitmap)
        cv.scale(S, S)  // 之后按逻辑像素绘制
        cv.drawRect(0f, 0f, W, canvasH, Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, canvasH,
                intArrayOf(0xFFFBF5E8.toInt(), 0xFFF8F0DF.toInt(), 0xFFF5ECD9.toInt()),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        })

        // ── eyebrow ──
        cv.drawText("查到 · 小组查经预备", PAD, 26f - tEyebrow.fontMetrics.ascent, tEyebrow)
        // Right alignment makes W − PAD the end point of the passage label, which mirrors the
        // left-aligned eyebrow.
        tPassage.textAlign = Paint.Align.RIGHT
        cv.drawText(d.passageLabel, W - PAD, 26f - tPassage.fontMetrics.ascent, tPassage)
        stTitle.drawAt(cv, PAD, titleY)

        // ── key-meta 框 ──
        val pKm = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFEFE4CC.toInt() }
        cv.drawRoundRect(RectF(PAD, kmTop, W - PAD, kmTop + kmH), 6f, 6f, pKm)
        pKm.color = 0xFFD49228.toInt(); cv.drawRect(PAD, kmTop, PAD + 4, kmTop + kmH, pKm)
        // Contents start 14 below the box top, matching the padding counted in kmInner.
        var ky = kmTop + 14
        // x = PAD + 20 is the 4px bar plus 16 of padding. kmSegments goes 6 below kmPassage,
        // matching kmInner.
        kmPassage.drawAt(cv, PAD + 20, ky); ky += kmPassage.height + 6
        kmSegments?.drawAt(cv, PAD + 20, ky)

        // ── 问题列表 ──
        qb.forEachIndexed { i, blk ->
            cv.drawText("${i + 1}", PAD, blk.y - tNum.fontMetrics.ascent, tNum)
            // Both the meta and the body are indented 30 past the question number.
            blk.meta.drawAt(cv, PAD + 30, blk.y)
            blk.body.drawAt(cv, PAD + 30, blk.y + blk.meta.height + 6)
            blk.divY?.let { dy ->
                val p = Paint().apply { color = 0xFFE5DAC3.toInt() }
                cv.drawRect(PAD, dy, W - PAD, dy + 1, p)
            }
        }
        val pSep = Paint().apply { color = 0xFFDCCFB6.toInt() }
        cv.drawRect(PAD, sepY, W - PAD, sepY + 1, pSep)

        // ── 页脚左侧：品牌 + 标语 + 章节说明 ──
        val brandY = footY + max(0f, floor((footH - 53f) / 2))
        val tBrand = paint(ctx, 21f, 0xFF221D16.toInt(), 700, serif = true)
        cv.drawText("查到", PAD, brandY - tBrand.fontMetrics.ascent, tBrand)
        val tSlogan = paint(ctx, 14.5f, 0xFF6D6455.toInt())
        // The slogan starts 2 past the measured brand word and is pushed 4.5 lower so that the two
        // text sizes look level.
        cv.drawText(" · 让每个人都能看懂圣经", tBrand.measureText("查到") + PAD + 2, 4.5f + brandY - tSlogan.fontMetrics.ascent, tSlogan)
        cv.drawText(footLine, PAD, brandY + 32 - tFoot.fontMetrics.ascent, tFoot)

        // ── 页脚右侧：二维码胶囊（圆角 10，垂直居中于页脚）──
        val cybX = W - PAD - cybW
        // The offset is 0 here because the pill is the tallest item in the footer.
        val cybY = footY + max(0f, floor((footH - cybH) / 2))
        cv.drawRoundRect(RectF(cybX, cybY, cybX + cybW, cybY + cybH), 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFCF9F1.toInt() })
        val pBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = 0xFFDFD2B8.toInt() }
        cv.drawRoundRect(RectF(cybX, cybY, cybX + cybW, cybY + cybH), 10f, 10f, pBorder)
        // The code square is pinned inside the pill's right and top padding. The text column ends
        // 9 to its left.
        val codeX = cybX + cybW - cybPad - codeSize
        val codeY = cybY + cybPad
        tCybHead.textAlign = Paint.Align.RIGHT; tCybBody.textAlign = Paint.Align.RIGHT
        val textRight = codeX - gap
        val halfH = floor(cybH / 2)
        // halfH is 42, so the headline's top sits 25 below the pill top and the second line's top
        // 46 below it.
        cv.drawText("扫码直达读经", textRight, halfH + cybY - 17 - tCybHead.fontMetrics.ascent, tCybHead)
        cv.drawText(qrHint, textRight, cybY + halfH + 4 - tCybBody.fontMetrics.ascent, tCybBody)

        // 二维码：白底，四周各留 2 格静区
        val bits = QRCodeWriter().encode(d.qrUrl, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
        // Four extra cells leave two blank cells on each side inside the 68 square. A 25-module
        // code gets cells of 68 / 29 ≈ 2.34.
        val qrCell = codeSize / (bits.width + 4)
        val pQr = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
        cv.drawRect(codeX, codeY, codeX + codeSize, codeY + codeSize, pQr)
        pQr.color = 0xFF1E1A15.toInt()
        for (r in 0 until bits.height) for (c in 0 until bits.width) if (bits.get(c, r)) {
            // Each dark module is drawn 0.05 larger to the right and bottom, so neighbouring
            // anti-aliased cells overlap instead of showing seams.
            cv.drawRect(codeX + (c + 2) * qrCell, codeY + (r + 2) * qrCell,
                (c + 3) * qrCell + codeX + 0.05f, codeY + (r + 3) * qrCell + 0.05f, pQr)
        }
        return bitmap
    }

    /** 以 PNG 写入系统相册；任何异常都返回 false。 */
    fun saveToGallery(ctx: Context, bmp: Bitmap, name: String): Boolean = runCatching {
        // On API 29 and above the image goes into a Pictures subfolder. Older versions fall back
        // to the resolver's default location.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= 29) put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/查到")
        }
        // The return exits saveToGallery directly because runCatching is inline. A null insert
        // yields false.
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        true
    }.getOrDefault(false)

    /** 写入缓存目录 share/（先清空旧文件），返回 FileProvider 分享 Uri。 */
    fun shareFile(ctx: Context, bmp: Bitmap, name: String): Uri {
        val dir = File(ctx.cacheDir, "share")
        dir.mkdirs()
        // Removing every earlier file leaves only the newest image in the share cache. Any Uri
        // handed out before now points to a deleted file.
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, name)
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // FileProvider throws if this authority or the cache share/ path is not configured, and
        // shareFile does not catch that exception.
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    }
}
