/*
 * Builds a shadowed tooltip with the given text and colour, animated in from the top over an
 * anchor view inside the layout passed to the constructor, and keeps the shown view per anchor so
 * that it can be removed later by passing the same anchor.
 */
package ua.com.alrato.utils;

import android.view.View;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.HashMap;
import java.util.Map;

public class TooltipHelper {

    private Map<View, ToolTipView> toolTipViews;
    private ToolTipRelativeLayout toolTipRelativeLayout;

    public TooltipHelper(ToolTipRelativeLayout toolTipRelativeLayout) {
        this.toolTipRelativeLayout = toolTipRelativeLayout;
        this.toolTipViews = new HashMap<>();
    }

    public void createToolTip(View anchor, String text, int bgColor) {
        ToolTip toolTip = new ToolTip()
                .withText(text)
                .withColor(bgColor)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

        ToolTipView tooltipTop = toolTipRelativeLayout.showToolTipForView(toolTip, anchor);
        tooltipTop.setOnToolTipViewClickedListener(null);
        // A second call for the same anchor overwrites the earlier entry, so only the latest
        // tooltip for that anchor can be removed through this helper.
        toolTipViews.put(anchor, tooltipTop);
    }

    public void removeToolTip(View anchor) {
        if (toolTipViews.containsKey(anchor)) {
            toolTipViews.get(anchor).remove();
        }
    }
}
