/*
 * Builds an AspectRatioImageView from a hand-made attribute set, gives it a 2:1 bitmap, measures
 * it under chosen specs and compares the measured size. The cases differ in which dimension
 * adjustDimension lets the view derive. The last case places the view under an ancestor named by
 * parentId, whose width limits the view through widthRatio.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView's sizing rules, for a 200x100 drawable inflated from its attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

	private AspectRatioImageView inflate(String adjust, String widthRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjustDimension, adjust)
				.addAttribute(R.attr.parentId, "@android:id/content");
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio);
		}
		AttributeSet set = attrs.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, set);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	private static void measure(AspectRatioImageView view, int widthSpec, int heightSpec, int width, int height) {
		view.measure(widthSpec, heightSpec);
		assertEquals(width, view.getMeasuredWidth());
		assertEquals(height, view.getMeasuredHeight());
	}

	@Test
	public void widthOnlySetsTheHeightFromTheRatio() {
		// An exact width of 300 with a free height gives a height of 300 / 2 = 150.
		measure(inflate("width", null), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 300, 150);
	}

	@Test
	public void heightOnlySetsTheWidthFromTheRatio() {
		// An exact height of 50 with a free width gives a width of 50 * 2 = 100.
		measure(inflate("height", null), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY), 100, 50);
	}

	@Test
	public void bothFitInsideTheBox() {
		// In a 300x300 box, fitting by width gives 300x150, which fits, while fitting by height
		// would need a width of 600.
		measure(inflate("width|height", null), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), 300, 150);
	}

	@Test
	public void theAncestorCapsTheSizeByItsRatio() {
		FrameLayout ancestor = new FrameLayout(activity);
		// The ancestor gets the id that parentId names, which is how the view finds it two levels
		// up.
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		AspectRatioImageView view = inflate("width", "0.5");
		parent.addView(view);
		// 400 * 0.5 caps the 300 wide box at 200, and the height follows 200, not 300.
		measure(view, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 200, 100);
	}
}
