/*
 * Checks how AspectRatioImageView measures itself around a 200x100 drawable under AT_MOST specs.
 * The first test shows how aspectMode picks which side follows the other. The second shows how
 * widthRatio and heightRatio scale a limit taken from the ancestor that referenceView names, and
 * what happens when no ancestor has that id. Each view is built from an attribute set, so its
 * constructor reads the same attributes it would read from layout XML.
 */
package com.miritix.titi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The activity supplies the context for every view and hosts the view that has no matching
     * ancestor.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 200x100 drawable, as in the view's own comments. */
    private static Drawable wideDrawable() {
        // A plain ColorDrawable reports no intrinsic size (-1). Overriding both sizes gives the
        // view a known 2:1 ratio.
        return new ColorDrawable(0xFF0000FF) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
    }

    private AspectRatioImageView view(String mode, String widthRatio, String heightRatio, boolean limited) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio);
        if (limited) {
            // "@id/recycler" resolves to R.id.recycler, the id that the second test gives to the
            // limiting ancestor.
            builder.addAttribute(R.attr.referenceView, "@id/recycler");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(wideDrawable());
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST lets the view choose any size up to the given values, so the measured size shows
        // the view's own ratio rule.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void keepsTheDrawablesRatio() {
        // In width|height mode with a 300x300 limit, width 300 gives height 300*100/200 = 150,
        // which fits.
        AspectRatioImageView fit = view("width|height", "1", "1", false);
        measure(fit, 300, 300);
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());

        AspectRatioImageView byWidth = view("width", "1", "1", false);
        // In width mode the height follows the width: 300 gives 150, even though 1000 is allowed.
        measure(byWidth, 300, 1000);
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height", "1", "1", false);
        // In height mode the width follows the height: 50 gives 100.
        measure(byHeight, 1000, 50);
        assertEquals(100, byHeight.getMeasuredWidth());
    }

    @Test
    public void staysWithinTheLimitingAncestorAndWalksPastTheRoot() {
        // The limit's ratios are 0.5 each, so the 400x400 ancestor gives a 200x200 box inside the
        // spec's 300. Width 200 at 2:1 then gives the expected height of 100.
        AspectRatioImageView limited = view("width|height", "0.5", "0.5", true);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        FrameLayout middle = new FrameLayout(activity);
        // middle sits between the view and the ancestor, so the search has to climb more than one
        // parent. The ancestor is never measured here; its 400x400 exists only in its layout
        // params.
        ancestor.addView(middle, new ViewGroup.LayoutParams(400, 400));
        middle.addView(limited);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        measure(limited, 300, 300);
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());

        // No ancestor has the id: the walk ends at a parent that is not a View.
        activity.setContentView(new FrameLayout(activity));
        AspectRatioImageView orphan = view("width|height", "0.5", "0.5", true);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(orphan);
        measure(orphan, 300, 300);
        // With no ancestor found, no extra limit applies and the width stays at the spec's 300.
        assertEquals(300, orphan.getMeasuredWidth());
    }
}
