/*
 * Robolectric test of b's measuring and layout. b is built with Unsafe, bypassing its constructor,
 * and a single child is injected into ViewGroup's private fields. The test then checks that
 * measuring follows a visible child and that layout centres it.
 */
package com.google.android.gms.ads.c;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class bTest {

    /**
     * b's only constructor hands View a null Context, which View cannot take, so the view is
     * allocated without it and given its one child directly.
     */
    private static b adViewWith(View child) throws Exception {
        Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        b view = (b) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(b.class);
        ReflectionHelpers.setField(ViewGroup.class, view, "mChildren", new View[]{child});
        // ViewGroup reads mChildrenCount, not the array length, for its child count, so both
        // fields must be set.
        ReflectionHelpers.setField(ViewGroup.class, view, "mChildrenCount", 1);
        return view;
    }

    @Test
    public void measuresByItsFirstVisibleChildAndCentresIt() throws Exception {
        View child = new View(RuntimeEnvironment.getApplication());
        child.setLayoutParams(new ViewGroup.LayoutParams(100, 40));
        b view = adViewWith(child);
        int atMost400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);

        // AT_MOST 400 on both sides leaves room for the child's 100x40 layout params, so b takes
        // exactly the child's size.
        view.onMeasure(atMost400, atMost400);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(40, view.getMeasuredHeight());
        // Layout bounds of 400x200 exceed the measured 100x40, which is what makes centring
        // visible.
        view.onLayout(true, 0, 0, 400, 200);
        // Centred: left (400-100)/2 = 150, top (200-40)/2 = 80, right 150+100 = 250.
        assertEquals(150, child.getLeft());
        assertEquals(80, child.getTop());
        assertEquals(250, child.getRight());

        child.setVisibility(View.GONE);
        // With its only child GONE, b measures itself as 0x0.
        view.onMeasure(atMost400, atMost400);
        assertEquals(0, view.getMeasuredWidth());
        assertEquals(0, view.getMeasuredHeight());
    }
}
