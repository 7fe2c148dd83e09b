/*
 * Gives the user an audible and visual result for each event. show moves the work onto the main
 * looper, plays a tone, then either adds a colored card to the window manager or passes the text
 * to Notifications.result. Only one card exists at a time. It is held in current and removed by
 * the shared hide timeout, by dismiss, by a button tap or by a newer card. All view changes and
 * all reads of current happen on the main thread.
 */
package cz.jalnerix.scanner

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * User feedback: tones + an overlay card,
 * falling back to a notification when the "draw over other apps" permission isn't granted.
 */
class Feedback(private val context: Context) {

    enum class Tone { OK, REWARD, ERROR }
    /**
     * When primary is true the button is filled white with text in the card color; otherwise it is
     * white-outlined. onClick runs after dismiss has been posted.
     */
    data class Action(val label: String, val primary: Boolean = false, val onClick: () -> Unit)

    private val wm = context.getSystemService(WindowManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private var current: View? = null
    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel a pending timeout
     * whenever the card is replaced or dismissed.
     */
    private val hide = Runnable { removeCurrent() }
    /**
     * If the ToneGenerator constructor throws, tones stays null and play does nothing. The volume
     * is 90 on a 0–100 scale.
     */
    private val tones = try { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90) } catch (_: Exception) { null }

    fun show(title: String, subtitle: String?, colorRes: Int, tone: Tone, actions: List<Action> = emptyList()) {
        // Posting lets callers on any thread request feedback; the requests are rendered in order
        // on the main looper.
        main.post { render(title, subtitle, colorRes, tone, actions) }
    }

    private fun render(title: String, subtitle: String?, colorRes: Int, tone: Tone, actions: List<Action>) {
        play(tone)
        if (Settings.canDrawOverlays(context)) showOverlay(title, subtitle, colorRes, actions)
        else Notifications.result(context, title, subtitle)
    }

    fun dismiss() { main.post { removeCurrent() } }

    private fun removeCurrent() {
        main.removeCallbacks(hide)
        // Errors from removeView are swallowed, so removing a view that is already detached does
        // not crash.
        current?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        current = null
    }

    private fun play(tone: Tone) {
        val tg = tones ?: return
        when (tone) {
            Tone.OK -> tg.startTone(ToneGenerator.TONE_PROP_ACK, 150)
            Tone.REWARD -> {
                tg.startTone(ToneGenerator.TONE_PROP_ACK, 150)
                // REWARD plays three acknowledgement tones starting at 0, 220 and 440 ms. Since
                // the first two last 150 ms, a 70 ms gap separates each tone from the next.
                main.postDelayed({ tg.startTone(ToneGenerator.TONE_PROP_ACK, 150) }, 220)
                main.postDelayed({ tg.startTone(ToneGenerator.TONE_PROP_ACK, 250) }, 440)
            }
            Tone.ERROR -> tg.startTone(ToneGenerator.TONE_PROP_NACK, 500)
        }
    }

    /**
     * Converts dp to whole pixels. For example, at a display density of 2.0, dp(16) is 32 px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics).toInt()

    private fun showOverlay(title: String, subtitle: String?, colorRes: Int, actions: List<Action>) {
        // Cancelling the old timeout first keeps it from removing the new card. current is
        // overwritten below once addView succeeds.
        main.removeCallbacks(hide)
        current?.let { try { wm.removeView(it) } catch (_: Exception) {} }

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(14), dp(20), dp(14))
            background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(context.getColor(colorRes)) }
            elevation = dp(8).toFloat()
        }
        card.addView(TextView(context).apply {
            text = title; setTextColor(Color.WHITE); textSize = 22f; typeface = Typeface.DEFAULT_BOLD
        })
        if (subtitle != null) card.addView(TextView(context).apply {
            text = subtitle; setTextColor(0xE6FFFFFF.toInt()); textSize = 16f
        })

        if (actions.isNotEmpty()) {
            card.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END
                setPadding(0, dp(10), 0, 0)
                actions.forEach { a ->
                    addView(Button(context).apply {
                        text = a.label; isAllCaps = false; textSize = 16f
                        setTextColor(if (a.primary) context.getColor(colorRes) else Color.WHITE)
                        background = GradientDrawable().apply {
                            cornerRadius = dp(24).toFloat()
                            if (a.primary) setColor(Color.WHITE) else setStroke(dp(1), Color.WHITE)
                        }
                        minHeight = dp(48); setPadding(dp(18), 0, dp(18), 0)
                        // dismiss only posts the removal, so a.onClick runs before the card
                        // actually leaves the screen.
                        setOnClickListener { dismiss(); a.onClick() }
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8) })
                }
            })
        } else {
            // With no buttons, a tap anywhere on the card closes it.
            card.setOnClickListener { dismiss() }
        }

        // The width is capped at 560 dp and leaves 16 dp on each side. For example, a 360 dp-wide
        // screen gives a 328 dp card.
        val lp = WindowManager.LayoutParams(
            minOf(dp(560), context.resources.displayMetrics.widthPixels - dp(32)),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = dp(24) }

        try {
            wm.addView(card, lp); current = card
            // A card without actions closes after 3.5 s. A card with buttons stays for 20 s,
            // giving the user time to choose.
            main.postDelayed(hide, if (actions.isEmpty()) 3500L else 20000L)
        } catch (e: Exception) {
            // If adding the overlay throws, the same text is shown as a notification instead.
            Notifications.result(context, title, subtitle)
        }
    }
}
