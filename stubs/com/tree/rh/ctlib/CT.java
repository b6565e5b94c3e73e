/*
 * Replacement for the custom-toast library, which is not served here. Its Builder gathers the
 * text, image, colours, border and corner radii and show() shows them as a real Toast: the image
 * beside the text, on a rounded background with a border.
 */
package com.tree.rh.ctlib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class CT
{
    private CT()
    {
    }

    public static final class Builder
    {
        private final Context context;
        private final String text;
        private int image;
        private int borderWidth;
        private int backCol;
        private int textCol;
        private int borderCol;
        private final float[] radii = new float[8];

        public Builder(Context context, String text)
        {
            this.context = context;
            this.text = text;
        }

        public Builder image(int image)
        {
            this.image = image;
            return this;
        }

        public Builder borderWidth(int borderWidth)
        {
            this.borderWidth = borderWidth;
            return this;
        }

        public Builder backCol(int backCol)
        {
            this.backCol = backCol;
            return this;
        }

        public Builder textCol(int textCol)
        {
            this.textCol = textCol;
            return this;
        }

        public Builder borderCol(int borderCol)
        {
            this.borderCol = borderCol;
            return this;
        }

        /**
         * Corner radii in px, clockwise from the top left.
         */
        public Builder radius(int topLeft, int topRight, int bottomRight, int bottomLeft)
        {
            int[] corners = new int[]{topLeft, topRight, bottomRight, bottomLeft};
            for(int q = 0;q<corners.length;q++)
            {
                radii[2*q] = corners[q];
                radii[2*q+1] = corners[q];
            }
            return this;
        }

        public void show()
        {
            GradientDrawable background = new GradientDrawable();
            background.setColor(backCol);
            background.setStroke(borderWidth, borderCol);
            background.setCornerRadii(radii);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setBackground(background);
            int padding = borderWidth + 16;
            layout.setPadding(padding, padding, padding, padding);

            ImageView icon = new ImageView(context);
            icon.setImageResource(image);
            layout.addView(icon);

            TextView message = new TextView(context);
            message.setText(text);
            message.setTextColor(textCol);
            message.setPadding(padding, 0, 0, 0);
            layout.addView(message);

            Toast toast = new Toast(context);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
