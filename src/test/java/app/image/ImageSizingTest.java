/*
 * Tests the image sample-size and scale arithmetic and the loader's logger. sample() wraps the raw
 * sizes in ImageSize so each case reads as source width and height, target width and height, scale
 * type and the power-of-two flag. The logger test switches debug output off, on and off again,
 * then reads back what ShadowLog kept under the loader's tag.
 */
package app.image;

import static org.junit.Assert.assertEquals;

import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import com.dorrodor.highfi.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ImageSizingTest extends AppTest {
    /**
     * Short aliases so each case fits on one line.
     */
    private static final ViewScaleType FIT = ViewScaleType.FIT_INSIDE, CROP = ViewScaleType.CROP;

    /**
     * The last flag asks for power-of-two sample sizes only.
     */
    private static int sample(int w, int h, int tw, int th, ViewScaleType type, boolean pow2) {
        return SampleSizeCalculator.computeSampleSize(new ImageSize(w, h), new ImageSize(tw, th), type, pow2);
    }

    @Test
    public void sampleSizeScaleAndTargetFollowTheScaleTypeAndTextureCap() {
        // A wide image: fit needs both sides inside, crop one side covered.
        assertEquals(4, sample(2000, 500, 250, 250, FIT, true));
        // Trace: 2000x500 to 250x250 gives ratios 8 and 2; crop needs one side covered, so 1,
        // while fit in powers of two stops at 4, and unrounded fit takes the larger ratio 8 and
        // crop the smaller ratio 2.
        assertEquals(1, sample(2000, 500, 250, 250, CROP, true));
        assertEquals(8, sample(2000, 500, 250, 250, FIT, false));
        assertEquals(2, sample(2000, 500, 250, 250, CROP, false));
        // Smaller than its target, but wider than the 2048 texture cap.
        assertEquals(5, sample(10000, 100, 20000, 20000, CROP, false));
        // 10000/5 = 2000 fits under 2048, hence 5; in powers of two 4 still leaves 2500, so 8.
        assertEquals(8, sample(10000, 100, 20000, 20000, CROP, true));
        // 5000/2048 rounded up is 3; the 1000 height alone would need 1.
        assertEquals(3, SampleSizeCalculator.getMaxSampleSize(new ImageSize(5000, 1000)));

        ImageSize big = new ImageSize(4000, 3000), target = new ImageSize(500, 500);
        // Ratios are 8 and 6; fit takes the larger, giving 500x375 and scale 500/4000 = 0.125,
        // while crop takes 6, giving 666x500, hence 666/4000.
        assertEquals(0.125f, SampleSizeCalculator.computeScale(big, target, FIT, false), 1e-6);
        assertEquals(666 / 4000f, SampleSizeCalculator.computeScale(big, target, CROP, false), 1e-6);
        // Only power-of-two scaling enlarges.
        assertEquals(1f, SampleSizeCalculator.computeScale(new ImageSize(100, 100), target, FIT, false), 0);
        // 500/100 = 5.
        assertEquals(5f, SampleSizeCalculator.computeScale(new ImageSize(100, 100), target, FIT, true), 0);

        // An unmeasured view keeps its laid-out width and falls back for its height.
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new LayoutParams(120, LayoutParams.WRAP_CONTENT));
        // The second argument is the fallback; of 800x600 only the height is used, the width 120
        // coming from the layout params.
        ImageSize size = SampleSizeCalculator.resolveTargetSize(new ImageViewAware(view), new ImageSize(800, 600));
        assertEquals("120x600", size.getWidth() + "x" + size.getHeight());
    }

    @Test
    public void loggerWritesUnderTheLoaderTagAndDebugOnlyWhenEnabled() {
        Logger.setDebugEnabled(false);
        Logger.debug("hidden");
        // With an argument the message is formatted, giving "3 images".
        Logger.info("%d images", 3);
        // With no arguments the "%" is left as written instead of being read as a format.
        Logger.warn("100% done");
        Logger.setDebugEnabled(true);
        Logger.debug("shown");
        // Debug output is static state, so it is switched off again before later tests.
        Logger.setDebugEnabled(false);
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ImageLoader.TAG)) {
            log.append(item.type).append(':').append(item.msg).append(';');
        }
        // The hidden debug line is absent and the rest keep the order written.
        assertEquals(Log.INFO + ":3 images;" + Log.WARN + ":100% done;" + Log.DEBUG + ":shown;", log.toString());
    }
}
