/*
 * Exposes platform framework calls through static functions, so Java callers can reach them
 * without an instance. Most functions forward their arguments to a single framework constructor,
 * property or method and return the result. No state is kept between calls, and the calls can be
 * made in any order. Nullable parameters marked with !! throw a NullPointerException here before
 * any framework object is built.
 */
package androidx.activity

import android.content.ClipData
import android.content.Context
import android.content.res.TypedArray
import android.graphics.ImageDecoder
import android.graphics.Insets
import android.media.session.MediaSession
import android.os.Bundle
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.util.AttributeSet
import android.view.ContentInfo
import android.view.WindowInsetsAnimation
import android.view.WindowManager
import android.view.animation.Interpolator
import android.window.OnBackInvokedDispatcher

import androidx.appcompat.widget.ActivityChooserView
import androidx.appcompat.widget.ButtonBarLayout
import androidx.appcompat.widget.SearchView

/**
 * Static helpers that call framework APIs from newer platform versions.
 */
object ComponentDialogApiModel {
    @JvmStatic
    fun getBackInvokedDispatcher(owner: ComponentDialog): OnBackInvokedDispatcher {
        // Returns the dialog's own dispatcher unchanged, without any copy or wrapping.
        return owner.onBackInvokedDispatcher
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun noOp2() {
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(attrs: WindowManager.LayoutParams, mode: Int) {
        attrs.layoutInDisplayCutoutMode = mode
    }

    @JvmStatic
    fun saveStyleableAttributeData(
        view: ActivityChooserView,
        context: Context,
        attrs: IntArray,
        attrSet: AttributeSet,
        a: TypedArray,
        defStyleAttr: Int,
        styleAttr: Int
    ) {
        // Overload resolution uses the static type of view to pick this version or the
        // ButtonBarLayout version. Both pass all seven arguments in the same order.
        view.saveAttributeDataForStyleable(context, attrs, attrSet, a, defStyleAttr, styleAttr)
    }

    @JvmStatic
    fun saveStyleableAttributeData(
        view: ButtonBarLayout,
        context: Context,
        attrs: IntArray,
        attrSet: AttributeSet,
        a: TypedArray,
        defStyleAttr: Int,
        styleAttr: Int
    ) {
        view.saveAttributeDataForStyleable(context, attrs, attrSet, a, defStyleAttr, styleAttr)
    }

    @JvmStatic
    fun refreshSearchAutoComplete(view: SearchView.SearchAutoComplete) {
        view.refreshAutoCompleteResults()
    }

    @JvmStatic
    fun createContentInfoBuilder(clip: ClipData?, source: Int): ContentInfo.Builder {
        // A null clip fails at !! before the builder exists. The source value passes through
        // unchecked.
        return ContentInfo.Builder(clip!!, source)
    }

    @JvmStatic
    fun createContentInfoBuilderFrom(contentInfo: ContentInfo?): ContentInfo.Builder {
        return ContentInfo.Builder(contentInfo!!)
    }

    @JvmStatic
    fun createBounds(lowerBound: Insets?, upperBound: Insets?): WindowInsetsAnimation.Bounds {
        // If either bound is null, the call throws at !! before construction.
        return WindowInsetsAnimation.Bounds(lowerBound!!, upperBound!!)
    }

    @JvmStatic
    fun createWindowInsetsAnimation(
        typeMask: Int,
        interpolator: Interpolator?,
        durationMillis: Long
    ): WindowInsetsAnimation {
        // Unlike most nullable parameters here, interpolator is passed through as is, null
        // included.
        return WindowInsetsAnimation(typeMask, interpolator, durationMillis)
    }

    @JvmStatic
    fun createParamsBuilder(paint: TextPaint?): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(paint!!)
    }

    @JvmStatic
    fun toOutcomeReceiver(obj: Any?): OutcomeReceiver<*, *>? {
        // A null obj returns null. A non-null object that is not an OutcomeReceiver throws
        // ClassCastException.
        return obj as OutcomeReceiver<*, *>?
    }

    @JvmStatic
    fun createMediaSession(context: Context?, tag: String?, sessionHints: Bundle?): MediaSession? {
        // The context and tag arguments must be non-null, but sessionHints may be null.
        return MediaSession(context!!, tag!!, sessionHints)
    }

    @JvmStatic
    fun toImageDecoderListener(obj: Any?): ImageDecoder.OnHeaderDecodedListener? {
        // Same cast rule as toOutcomeReceiver: null yields null, and a wrong type throws
        // ClassCastException.
        return obj as ImageDecoder.OnHeaderDecodedListener?
    }
}
