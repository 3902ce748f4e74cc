/*
 * Measures AspectRatioImageView with a 200 by 100 drawable under a 400 by 400 exact spec, and
 * checks how the adjust flags and widthRatio scale it against an ancestor found by id. It then
 * checks the Glide decode format. measure places the view in a 300 by 300 FrameLayout with id
 * recycler, so a widthRatio of 0.5 caps the width at 150. image builds the view from attributes
 * alone, so the window case can reuse it without that parent.
 */
package com.dalrinor.ringtonemotorola;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static final int EXACTLY_400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);

    /** A 200x100 image whose parent named recycler caps it at widthRatio of the parent's width. */
    private static AspectRatioImageView image(Context context, String adjust, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build());
        // A 2:1 drawable, so a derived height is half the width and a derived width is twice the
        // height.
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /** The image in a named 300x300 parent that caps the view at half its width. */
    private static AspectRatioImageView measure(String adjust, String widthRatio) {
        Application app = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = image(app, adjust, widthRatio);
        FrameLayout parent = new FrameLayout(app);
        parent.setId(R.id.recycler);
        parent.addView(view);
        parent.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        view.measure(EXACTLY_400, EXACTLY_400);
        return view;
    }

    @Test
    public void aspectRatioImageViewFitsTheDrawableInsideTheNamedParent() {
        // With both flags, the width is capped at 0.5 x 300 = 150 and the height follows as 150 /
        // 2 = 75.
        AspectRatioImageView both = measure("height|width", "0.5");
        assertEquals(150, both.getMeasuredWidth());
        assertEquals(75, both.getMeasuredHeight());

        // With height only, the width keeps the 400 spec while the height still comes from the
        // capped 150, giving 75.
        AspectRatioImageView height = measure("height", "0.5");
        assertEquals(400, height.getMeasuredWidth());
        assertEquals(75, height.getMeasuredHeight());

        // With width only and ratio 1, the height keeps 400 and the width becomes 400 x 2 = 800,
        // beyond both the spec and the 300 parent.
        AspectRatioImageView width = measure("width", "1");
        assertEquals(800, width.getMeasuredWidth());
        assertEquals(400, width.getMeasuredHeight());

        // In a window with no ancestor of that id, the walk ends at the window root: no cap.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView unnamed = image(activity, "height|width", "0.5");
        activity.setContentView(unnamed);
        unnamed.measure(EXACTLY_400, EXACTLY_400);
        assertEquals(400, unnamed.getMeasuredWidth());
        // With no cap, the width keeps 400 and the height is 400 / 2 = 200.
        assertEquals(200, unnamed.getMeasuredHeight());
    }

    @Test
    public void glideTakesTheDecodeFormatFromTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public in Glide, so the test reaches it by reflection.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
