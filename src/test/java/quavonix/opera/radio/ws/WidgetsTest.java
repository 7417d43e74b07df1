/*
 * Robolectric tests for the app's custom widgets, run against real views in a built activity
 * rather than mocks. Most tests construct a widget, attach it or drive a measure or layout pass,
 * and then read back sizes, span counts, adapters or text limits. The activity field is the only
 * shared state. The grid test changes the device qualifiers partway through, so it builds a second
 * activity that takes the new configuration.
 */
package quavonix.opera.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own activity,
     * already driven through setup().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The tests set each image's aspect ratio through this intrinsic size.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    @Test
    public void aspectRatioImageViewScalesToItsDrawableAndAncestor() {
        AttributeSet byWidth = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, byWidth);
        view.setImageDrawable(drawable(200, 100));
        // The width is fixed at 400 and the height may be up to 1000. A 200x100 drawable has a 2:1
        // ratio, so the expected height is 400 / 2 = 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // Both ways, within half the width of the ancestor it names
        AttributeSet byAncestor = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView fitted = new AspectRatioImageView(activity, byAncestor);
        fitted.setImageDrawable(drawable(100, 100));
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured or laid out, so these layout params are the only width it
        // carries. Half of 300 is 150, and the square drawable makes the height 150 as well.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 900));
        ancestor.addView(fitted);
        fitted.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, fitted.getMeasuredWidth());
        assertEquals(150, fitted.getMeasuredHeight());

        // No ancestor in the window has the id: the drawable alone sets the size
        AttributeSet byNoAncestor = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.parentView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, byNoAncestor);
        unmatched.setImageDrawable(drawable(200, 100));
        activity.setContentView(unmatched);
        // Idling the main looper runs the pending layout pass, so the view has measured sizes to
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The absolute size depends on the window, so only the drawable's 2:1 ratio is checked.
        assertEquals(unmatched.getMeasuredWidth() / 2, unmatched.getMeasuredHeight());
    }

    @Test
    public void columnGridLayoutManagerWidensItsSpansOnWideScreens() {
        RecyclerView narrow = new RecyclerView(activity);
        ColumnGridLayoutManager narrowManager = new ColumnGridLayoutManager(activity, 2);
        narrow.setLayoutManager(narrowManager);
        activity.setContentView(narrow);
        narrow.layout(0, 0, 320, 480);
        // At a width of 320 the requested two columns stay at two.
        assertEquals(2, narrowManager.calculateSpanCount(2));

        // The new qualifiers apply only to activities built after this call, which is why a fresh
        // activity follows.
        RuntimeEnvironment.setQualifiers("w1200dp-h800dp");
        Activity wide = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(wide);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(wide, 2);
        recycler.setLayoutManager(manager);
        wide.setContentView(recycler);
        recycler.layout(0, 0, 1200, 800);
        // Columns keep the width they have on a compact (600dp) layout: 1200 / 300
        assertEquals(4, manager.calculateSpanCount(2));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        LinearLayout root = new LinearLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        // The recycler gets its adapter before it is attached, so the removal below exercises a
        // real attach and detach.
        recycler.setAdapter(adapter);
        root.addView(recycler);
        assertSame(adapter, recycler.getAdapter());
        // Removing the view from its attached parent detaches it from the window, and the test
        // expects the adapter to be gone after that.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void customCheckboxPreferenceShowsAMultiLineTitle() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // Passing a null convertView makes the preference build a new row.
        View row = preference.getView(null, new LinearLayout(activity));
        TextView title = (TextView) row.findViewById(android.R.id.title);
        // Integer.MAX_VALUE means the title has no line limit, so a long title can wrap.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        Glide glide = Glide.get(activity);
        // The decode format is read through reflection and setAccessible, since the test can't see
        // it through Glide's public API. Glide.get builds the singleton with the app's
        // configuration applied.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
