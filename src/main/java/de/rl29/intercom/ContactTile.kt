/*
 * Draws one contact as a rounded card with a round avatar (photo, or else initials or, for
 * emergency contacts, the number), the name and, for emergency contacts, a caption. For normal
 * contacts, onTouchEvent calls onCall when the finger is lifted inside the view. For emergency
 * contacts, touching down starts a 2-second ValueAnimator whose progress onDraw paints as a ring,
 * and the animator's listener calls onCall only if the press is still held when it finishes. The
 * touch handler, the animator callbacks and onDraw share pressed, progress and hint, and every
 * change to them is followed by invalidate so the tile repaints.
 */
package de.rl29.intercom

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

/**
 * One contact tile. Normal contacts call on a single tap; the emergency one
 * needs a 2-second hold. The long press is drawn as a filling ring so it
 * doesn't need an explanation.
 */
class ContactTile(
    ctx: Context,
    val contact: Contacts.Contact,
    private val onCall: (Contacts.Contact) -> Unit,
) : View(ctx) {

    /**
     * Assigning a bitmap repaints at once; null makes onDraw fall back to the filled circle with
     * text.
     */
    var photo: Bitmap? = null
        set(b) { field = b; invalidate() }

    /**
     * Converts dp values to pixels for every size used below.
     */
    private val density = resources.displayMetrics.density
    /**
     * True from ACTION_DOWN until release or cancel, or until a completed hold clears it; it
     * shrinks the tile and lets the animator place the call.
     */
    private var pressed = false
    /**
     * Any value above zero makes onDraw add the ring; cancelHold resets it, or a timer does 600 ms
     * after a completed hold.
     */
    private var progress = 0f // hold progress, 0..1
    /**
     * Holds at most one running hold animation, because startHold cancels the previous one.
     */
    private var animator: ValueAnimator? = null
    /**
     * Set for 2.5 s after an early release so the caption shows the hold instruction.
     */
    private var hint = false

    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (contact.emergency)
            Color.parseColor("#3DEF4444") // tinted red wash
        else ContextCompat.getColor(ctx, R.color.surface)
    }
    private val avatarBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(ctx, if (contact.emergency) R.color.reject else R.color.surface2)
    }
    private val initials = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val nameP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(ctx, R.color.text); textAlign = Paint.Align.CENTER
        textSize = 18 * density; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val subP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(ctx, R.color.muted); textAlign = Paint.Align.CENTER
        textSize = 13 * density
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 6 * density; strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }
    /**
     * Reused in each onDraw, first for the card bounds and then for the ring bounds.
     */
    private val rect = RectF()

    init {
        isClickable = true
        // Screen readers also announce the hold instruction for emergency tiles; normal tiles
        // announce only the name.
        contentDescription = contact.name + if (contact.emergency) ", zum Anrufen 2 Sekunden halten" else ""
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Height follows width at 1.15 and ignores the height spec, e.g. a width of 200 px gives a
        // height of 230 px.
        setMeasuredDimension(w, (w * 1.15f).toInt())
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val scale = if (pressed) 0.97f else 1f
        // Scales about the centre so a pressed tile shrinks in place; the matching restore is at
        // the end of onDraw.
        c.save(); c.scale(scale, scale, w / 2f, h / 2f)
        rect.set(0f, 0f, w, h)
        c.drawRoundRect(rect, 20 * density, 20 * density, bg)

        // The avatar centre sits at 40% of the height and the radius is 30% of the width, so the
        // circle spans 60% of the width.
        val cx = w / 2f; val cy = h * 0.40f
        val r = w * 0.30f
        val photo = photo
        if (photo != null) {
            // Cover-fit the photo into the circle via the shader matrix.
            val shader = BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            // Scales the shorter side to the diameter, e.g. a 400×300 photo with r = 60 gets s =
            // 0.4, giving 160×120; the circle clips the overflow.
            val s = (r * 2f) / minOf(photo.width, photo.height)
            val m = Matrix()
            m.setScale(s, s)
            // Shifts the scaled bitmap so its centre lands on (cx, cy).
            m.postTranslate(cx - photo.width * s / 2f, cy - photo.height * s / 2f)
            shader.setLocalMatrix(m)
            val p = Paint(Paint.ANTI_ALIAS_FLAG); p.setShader(shader)
            c.drawCircle(cx, cy, r, p)
        } else {
            c.drawCircle(cx, cy, r, avatarBg)
            // Emergency contacts show their number instead of initials.
            initials.textSize = r * (if (contact.emergency) 0.62f else 0.8f)
            // Subtracting half of ascent plus descent, where ascent is negative, puts the text's
            // visual middle on cy instead of its baseline.
            c.drawText(
                if (contact.emergency) contact.number else Contacts.initials(contact.name),
                cx, cy - (initials.descent() + initials.ascent()) / 2f, initials,
            )
        }

        if (progress > 0f) {
            val pad = 8 * density
            // The ring lies 8 dp outside the avatar's edge.
            rect.set(cx - r - pad, cy - r - pad, cx + r + pad, cy + r + pad)
            // Starts at 12 o'clock and sweeps clockwise, e.g. progress 0.5 gives 180°.
            c.drawArc(rect, -90f, 360f * progress, false, ring)
        }

        c.drawText(contact.name, cx, h * 0.83f, nameP)
        if (contact.emergency) {
            // Shows the instruction while pressed or during the hint period, and "Notruf"
            // otherwise.
            c.drawText(
                if (hint || pressed) "2 Sekunden halten" else "Notruf",
                cx, h * 0.93f, subP,
            )
        }
        c.restore()
    }

    @Suppress("ClickableViewAccessibility") // we forward to performClick below
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Returning true on DOWN makes the view receive the rest of the gesture.
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                if (contact.emergency) startHold()
                invalidate(); return true
            }
            MotionEvent.ACTION_UP -> {
                // Captured before clearing, so the branches below know whether this release ends a
                // live press.
                val wasPressed = pressed
                pressed = false
                // Emergency tiles never call on release; other tiles call only if the finger lifts
                // within the bounds, so sliding off aborts the tap.
                if (contact.emergency) {
                    // Released before complete: cancelled, say so. A completed hold has already
                    // cleared pressed, so its release says nothing.
                    if (wasPressed && progress < 1f) {
                        cancelHold()
                        hint = true
                        // Each early release posts its own reset; earlier posted resets are not
                        // removed.
                        postDelayed({ hint = false; invalidate() }, 2500)
                    }
                } else if (wasPressed && e.x in 0f..width.toFloat() && e.y in 0f..height.toFloat()) {
                    // Report the tap as a click for accessibility.
                    performClick(); onCall(contact)
                }
                invalidate(); return true
            }
            // A cancelled gesture clears the press and the hold with no hint and no call.
            MotionEvent.ACTION_CANCEL -> { pressed = false; cancelHold(); invalidate(); return true }
        }
        // Moves and other actions fall through to the default View handling.
        return super.onTouchEvent(e)
    }

    override fun performClick(): Boolean = super.performClick()

    private fun startHold() {
        // Cancelling the previous animator stops its listener from running alongside the new one.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2000; interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float; invalidate()
                // Clearing pressed here makes the call fire once, and a release or cancel before
                // completion blocks it.
                if (progress >= 1f && pressed) {
                    pressed = false
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    RemoteLog.i("panel: emergency call by hold", "contact" to contact.name)
                    onCall(contact)
                    // Reset shortly after, so the ring doesn't sit full.
                    postDelayed({ progress = 0f; invalidate() }, 600)
                }
            }
            start()
        }
    }

    private fun cancelHold() {
        // With progress at zero, the next draw shows no ring.
        animator?.cancel(); animator = null; progress = 0f
    }
}
