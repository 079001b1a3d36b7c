/*
 * Builds a tab indicator: it inflates the maintab layout, sets its text to the title, uses the
 * icon as that view's background when one is given, and adds the view as this frame's only child.
 */
package com.meldeno.blackbox.smart;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MainTab extends FrameLayout
{
    public MainTab(Context context) 
    {
        super(context);
    }
   
    public MainTab(Context context, String title, Drawable icon)
    {
        this(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no root, then attached to this frame by addView below.
        View view = inflater.inflate(R.layout.maintab, null);
        TextView textView = (TextView)view.findViewById(R.id.textview);
        textView.setText(title);
        if(icon != null) view.setBackgroundDrawable(icon);

        addView(view);
    }
}
