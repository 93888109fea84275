/*
 * Checks that SPContinueView stacks its children top to bottom in the order they were added. Each
 * child keeps its requested height and is stretched to the container's full width.
 */
package com.sydanor.pdf.viewer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup.LayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SPContinueViewTest {
	@Test
	public void stacksItsChildrenAtItsWidth() {
		SPContinueView continueView = new SPContinueView(RuntimeEnvironment.getApplication());
		View first = new View(RuntimeEnvironment.getApplication());
		View second = new View(RuntimeEnvironment.getApplication());
		continueView.addView(first, new LayoutParams(LayoutParams.MATCH_PARENT, 100));
		continueView.addView(second, new LayoutParams(LayoutParams.MATCH_PARENT, 250));
		// At 360 x 640, the 100- and 250-pixel children occupy rows 0 to 100 and 100 to 350 with
		// no gap between them.
		continueView.layout(0, 0, 360, 640);
		assertEquals(0, first.getTop());
		assertEquals(100, first.getBottom());
		assertEquals(100, second.getTop());
		assertEquals(350, second.getBottom());
		assertEquals(360, second.getWidth());
	}
}
