/*
 * Robolectric tests of two library pieces: LightPageSwitchBean's parcel form, and how BaseActivity
 * and BaseFragment find the top fragment. The bean tests write raw fields into a parcel in the
 * order the creator reads them. They then send the bean through writeToParcel and back, so both
 * directions must agree on field order. The fragment test adds fragments to a real activity and
 * checks which one counts as current.
 */
package com.library.andlightpage;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;

import com.library.andlightpage.base.BaseActivity;
import com.library.andlightpage.base.BaseFragment;
import com.library.andlightpage.core.LightPageSwitchBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AndLightPageTest {

    /** Writes the bean to a parcel and reads it back, as Android does across an intent. */
    private static LightPageSwitchBean roundTrip(LightPageSwitchBean bean) {
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        // Rewinds to the start. Without it the creator would read from the end of what was just
        // written.
        parcel.setDataPosition(0);
        LightPageSwitchBean read = LightPageSwitchBean.CREATOR.createFromParcel(parcel);
        // Recycled only after the bean has been read from it.
        parcel.recycle();
        return read;
    }

    /**
     * Writes a name, a bundle and then plain ints, which the creator reads as the remaining
     * fields.
     */
    private static LightPageSwitchBean fromParcel(String pageName, Bundle bundle, int... ints) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString(pageName);
        parcel.writeBundle(bundle);
        for (int value : ints) {
            parcel.writeInt(value);
        }
        parcel.setDataPosition(0);
        return LightPageSwitchBean.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void switchBeanComesBackFromAParcelUnchanged() {
        Bundle args = new Bundle();
        args.putString("order_id", "1001");
        // Seven ints follow the name and bundle. Per the asserts, the fifth (0) reads back as
        // addToBackStack false and the last (7) as the request code.
        LightPageSwitchBean bean = fromParcel("order", args, 1, 2, 3, 4, 0, 1, 7);

        LightPageSwitchBean read = roundTrip(bean);

        assertEquals("order", read.getPageName());
        assertEquals("1001", read.getBundle().getString("order_id"));
        assertFalse(read.isAddToBackStack());
        assertEquals(7, read.getRequestCode());
    }

    @Test
    public void switchBeanWithoutNameOrBundleComesBackEmpty() {
        // A null name and a null bundle go in. The asserts show the round trip returns an empty
        // name and an empty bundle rather than nulls, and a fifth int of 1 gives addToBackStack
        // true.
        LightPageSwitchBean read = roundTrip(fromParcel(null, null, -1, -1, -1, -1, 1, 0, -1));

        assertEquals("", read.getPageName());
        assertTrue(read.getBundle().isEmpty());
        assertTrue(read.isAddToBackStack());
    }

    @Test
    public void topFragmentIsTheLastBaseFragmentOfTheStack() {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // With no fragments added there is no current fragment.
        assertNull(host.getCurrentFragment());

        BaseFragment first = new BaseFragment();
        BaseFragment second = new BaseFragment();
        host.getSupportFragmentManager().beginTransaction()
                .add(first, "first").add(second, "second").add(new Fragment(), "plain").commitNow();
        // The plain Fragment added last is passed over, so the current fragment is the last
        // BaseFragment, here second.
        assertSame(second, host.getCurrentFragment());

        BaseFragment nested = new BaseFragment();
        second.getChildFragmentManager().beginTransaction().add(nested, "nested").commitNow();
        // getTopFragment looks in the fragment's child manager: second's child is nested, and
        // first has none, so it gets null.
        assertSame(nested, second.getTopFragment());
        assertNull(first.getTopFragment());
    }
}
