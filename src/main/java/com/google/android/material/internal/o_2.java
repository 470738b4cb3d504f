package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

public class o_2 {

  public interface b_2 {
    void a();

    int[] getState();

    boolean onStateChange(int[] state);
  }

  private final TextPaint a = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
  private TextAppearance f;

  private final TextAppearanceFontCallback b = new TextAppearanceFontCallback() {
    @Override
    public void onFontRetrievalFailed(int reason) {
      o_2.this.d = true;

      b_2 drawableState = o_2.this.e.get();
      if (drawableState != null) {
        drawableState.a();
      }
    }

    @Override
    public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
      // Only an asynchronous font result marks the width dirty and notifies the delegate. A
      // synchronous result returns without doing either.
      if (fontResolvedSynchronously) {
        return;
      }

      o_2.this.d = true;

      b_2 drawableState = o_2.this.e.get();
      if (drawableState != null) {
        drawableState.a();
      }
    }
  };

  /**
   * Dirty flag for the cached width in c. It starts true so that the first call to f() measures.
   */
  private boolean d = true;
  private float c;

  /**
   * Held weakly so this object does not keep the delegate alive. Every use checks get() for null.
   */
  private WeakReference<b_2> e = new WeakReference<>(null);

  public o_2(b_2 callback) {
    g(callback);
  }

  public TextAppearance d() {
    return f;
  }

  public TextPaint e() {
    return a;
  }

  /**
   * While the width is clean, this returns c and ignores text. A different string gives the old
   * width unless i(true) or a font change marks it dirty first.
   */
  public float f(String text) {
    if (!d) {
      return c;
    }

    c = c(text);
    d = false;

    return c;
  }

  public void g(b_2 delegate) {
    e = new WeakReference<>(delegate);
  }


  /**
   * Update the internal text appearance and notify the delegate.
   *
   * @param textAppearance a text appearance, may be null.
   * @param context        a {@link Context}.
   */
  public void h(TextAppearance textAppearance, Context context) {
    if (f != textAppearance) {
      f = textAppearance;

      // A null appearance still replaces f and notifies the delegate. It leaves the paint and the
      // dirty flag unchanged.
      if (textAppearance != null) {
        textAppearance.updateMeasureState(context, a, b);

        b_2 drawableState = e.get();
        if (drawableState != null) {
          a.drawableState = drawableState.getState();
        }
        textAppearance.updateDrawState(context, a, b);
        d = true;
      }

      b_2 callback = e.get();
      if (callback != null) {
        callback.a();
        callback.onStateChange(callback.getState());
      }
    }
  }

  private float c(CharSequence text) {
    if (text == null) {
      return 0;
    }

    return a.measureText(text, 0, text.length());
  }

  public void i(boolean dirty) {
    d = dirty;
  }

  public void j(Context context) {
    // Throws NullPointerException if h() has not yet stored a non-null appearance.
    f.updateDrawState(context, a, b);
  }
}
