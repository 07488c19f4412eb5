/*
 * Checks the survey button bar under Robolectric using a choice-group row of three answers plus a
 * skip labelled "Pass". It covers showing the skip directly or after an animation, focus links,
 * pressed drawing, click tags, overflow on a narrow row, a second row, and rows built from labels
 * or choice types. Every test records clicks through one listener that stores the clicked view's
 * tag.
 */
package com.mibeza.sdk.android.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ButtonBarTest {

    Activity activity;
    ThemeResources theme;
    ChoiceGroup group;
    /**
     * Tags of clicked views, in click order. For a choice-group bar the tag is the ChoiceItem
     * itself.
     */
    List<Object> clicked = new ArrayList<Object>();
    View.OnClickListener listener = v -> clicked.add(v.getTag());

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        theme = new ThemeResources(activity);
        List<ChoiceItem> answers = new ArrayList<ChoiceItem>();
        for (ChoiceItem.ChoiceType t : new ChoiceItem.ChoiceType[]{ChoiceItem.ChoiceType.Yes, ChoiceItem.ChoiceType.No, ChoiceItem.ChoiceType.Maybe})
            answers.add(new ChoiceItem(t, null, null));
        // The skip carries its own label, so its getLabel gives "Pass" rather than the type's
        // default.
        group = new ChoiceGroup(theme, answers, new ChoiceItem(ChoiceItem.ChoiceType.Skip, "Pass", null));
    }

    /** What the button draws, as Robolectric records it. */
    String drawn(View button) {
        // Draws onto an off-screen 200 by 60 bitmap. The shadow's description names the drawables
        // used, and the tests search it for resource names.
        Bitmap bmp = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bmp));
        return shadowOf(bmp).getDescription();
    }

    @Test
    public void choiceGroupRowWithHiddenSkipPressesAndClicks() {
        ButtonBar bar = new ButtonBar(activity, listener, group, 480);
        activity.setContentView(bar.getView());
        assertEquals(4, bar.buttons.size());
        assertFalse(bar.hasOverflow());
        // Four buttons are built with the skip hidden, and the expected total width at a bar width
        // of 480 is 20 + 92 * 3 = 296.
        assertEquals(20 + 92 * 3, bar.getTotalWidth());
        assertEquals(View.INVISIBLE, bar.skipButton.getVisibility());
        bar.showSkip();
        assertEquals(View.VISIBLE, bar.skipButton.getVisibility());

        View no = at(bar, 1);
        // Focus links run left to right: the second button points right to the third and left to
        // the first, and the fourth entry points right to the skip button.
        assertEquals(at(bar, 2).getId(), no.getNextFocusRightId());
        assertEquals(at(bar, 0).getId(), no.getNextFocusLeftId());
        assertEquals(bar.skipButton.getId(), at(bar, 3).getNextFocusRightId());

        // A touch down at (5, 5) must switch the middle button to its pressed image until
        // clearPresses resets it.
        no.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(drawn(no), drawn(no).contains("button_bar_middle_press"));
        bar.clearPresses();
        assertFalse(drawn(no), drawn(no).contains("_press"));

        no.performClick();
        // The click hands the listener the ChoiceItem for the second answer, "No".
        assertSame(group.getChoices().get(1), clicked.get(0));
    }

    @Test
    public void skipSlidesInWhenAnimated() {
        ButtonBar bar = new ButtonBar(activity, listener, group, 480);
        activity.setContentView(bar.getView());
        bar.showSkipAnimation();
        assertEquals(View.INVISIBLE, bar.skipButton.getVisibility());
        // The slide-in is posted to the main looper, so the skip turns visible only once the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.skipButton.getVisibility());
    }

    @Test
    public void narrowRowReportsOverflow() {
        ButtonBar bar = new ButtonBar(activity, listener, group, 300);
        // At width 300, two of the four items are built and the other two are reported as
        // overflow.
        assertTrue(bar.hasOverflow());
        assertEquals(2, bar.getOverflowCount());
        assertEquals(2, bar.buttons.size());
    }

    @Test
    public void secondRowShowsTheLastAnswersFlipped() {
        // The row-2 constructor builds two buttons, the first being the second answer, and no skip
        // button.
        ButtonBar bar = new ButtonBar(activity, listener, group, 2, 480);
        assertEquals(2, bar.buttons.size());
        assertSame(group.getChoices().get(1), at(bar, 0).getTag());
        assertEquals(null, bar.skipButton);
    }

    @Test
    public void labelAndTypeRowsTakeDefaultSkipLabel() {
        List<ButtonEntry> labels = List.of(new ButtonEntry("Red", null), new ButtonEntry("Blue", ThemeResources.ImageKey.IconSkip));
        // The true flag with a null skip label adds a skip tagged with the default "Skip". A given
        // label such as "Later" replaces it, and clicking that skip reports the label.
        ButtonBar byLabel = new ButtonBar(activity, listener, labels, theme, true, null, 480);
        assertEquals(List.of("Red", "Blue", "Skip"), tags(byLabel));

        ChoiceItem.ChoiceType[] types = {ChoiceItem.ChoiceType.Yes, ChoiceItem.ChoiceType.No};
        ButtonBar byType = new ButtonBar(activity, listener, types, theme, true, "Later", 480);
        assertEquals(List.of("Yes", "No", "Later"), tags(byType));
        byType.skipButton.performClick();
        assertEquals("Later", clicked.get(0));
    }

    static List<Object> tags(ButtonBar bar) {
        List<Object> out = new ArrayList<Object>();
        // Entries of buttons are cast to View to reach their tags.
        for (Object v : bar.buttons) out.add(((View) v).getTag());
        return out;
    }

    static View at(ButtonBar bar, int i) {
        List<?> buttons = bar.buttons;
        // The list is read as List<?> and the entry is cast to View.
        return (View) buttons.get(i);
    }
}
