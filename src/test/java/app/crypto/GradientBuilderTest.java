package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GradientBuilderTest {

    @Test
    public void namedAndHexColoursRunInTheGivenOrientation() {
        GradientDrawable drawable = (GradientDrawable) new GradientBuilder("red,#0000FF|T-B").createDrawable();
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, drawable.getOrientation());
        assertArrayEquals(new int[] {Color.RED, Color.BLUE}, drawable.getColors());
    }

    @Test
    public void anUnknownColourBecomesTransparentAndAnUnknownOrientationLeftToRight() {
        GradientDrawable drawable = (GradientDrawable) new GradientBuilder("nocolour,GREEN|sideways").createDrawable();
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, drawable.getOrientation());
        assertArrayEquals(new int[] {Color.TRANSPARENT, 0xFF008000}, drawable.getColors());
    }
}
