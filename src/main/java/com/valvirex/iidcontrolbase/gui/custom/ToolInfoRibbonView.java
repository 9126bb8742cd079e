package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

/**
 * Thin ribbon at the top of the screen naming the connected tool. BaseActivity.refreshTopBar
 * redraws it, so it follows the current tool.
 */
public class ToolInfoRibbonView extends android.view.View {
    private final Paint textPaint;

    public ToolInfoRibbonView(Context context) {
        super(context);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BluetoothControlModel model = BluetoothControlModel.getSharedInstance();
        if (!model.isConnected() || model.getCurrentlyUsedDevice() == null || model.getCurrentlyUsedDevice().getName() == null) {
            return;
        }
        textPaint.setColor(GlobalFunctions.colorForText());
        // Baseline placed so the text is centred vertically.
        float y = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2;
        canvas.drawText(model.getCurrentlyUsedDevice().getName(), getWidth() / 2f, y, textPaint);
    }
}
