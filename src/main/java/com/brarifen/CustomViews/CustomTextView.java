package com.brarifen.CustomViews;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.AppUtils;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setMaxWidth(context);
    }


    private void setMaxWidth(Context context) {

        Paint paint = new TextPaint();
        paint.setTextSize(AppUtils.dpToPx(22, context));

        int widthInPixels = Math.round(paint.measureText("00:00 aa"));
        int savedWidthScreen = AppUtils.getSavedScreenWidth(context);

        setMaxWidth(savedWidthScreen - widthInPixels);

    }
}
