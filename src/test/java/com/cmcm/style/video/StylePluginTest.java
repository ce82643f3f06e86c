/*
 * Exercises the style plugin as a host screen would: loadPlugin creates it by class name, inflates
 * the layout it names into a RelativeLayout set as a plain Activity's content, and keeps the
 * VideoStyle root and its mainContent view. Tests then call VideoStyle's show, move and hide
 * methods and check visibility, scale, alpha and margin after the looper runs, feed update bundles
 * to the time and weather widgets, and draw TextViews into bitmaps to compare where ink lands and
 * which pixels are cut out.
 */
package com.cmcm.style.video;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.plug.livescreensdk.widget.LiveScreenView;
import com.cmcm.style.video.model.GotoType;
import com.cmcm.style.video.model.IPlugin;
import com.cmcm.style.video.util.TypefaceCache;
import com.cmcm.style.video.widget.IconDrawable;
import com.cmcm.style.video.widget.ThemeTextView;
import com.cmcm.style.video.widget.TimeWidget;
import com.cmcm.style.video.widget.VideoStyle;
import com.cmcm.style.video.widget.WeatherIconWidget;
import com.cmcm.style.video.widget.WeatherTextWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import locker.theme.l400000042.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StylePluginTest {
    /**
     * Asset path of the typeface the time widget is expected to share through TypefaceCache.
     */
    private static final String FONT = "fonts/cmnow_weather_font_custom.ttf";
    private Activity locker;
    private IPlugin plugin;
    private RelativeLayout screen;
    private VideoStyle style;
    private View main;

    @Before
    public void loadPlugin() throws Exception {
        locker = Robolectric.buildActivity(Activity.class).setup().get();
        // Created by reflection from its class name and used only through the IPlugin interface.
        plugin = (IPlugin) Class.forName("com.cmcm.style.video.StylePlugin").getDeclaredConstructor().newInstance();
        screen = new RelativeLayout(locker);
        locker.setContentView(screen);
        // Looked up by the name the plugin returns; an unknown name gives id 0 and inflate throws.
        int layout = locker.getResources().getIdentifier(plugin.getStyleLayout(), "layout", locker.getPackageName());
        // Inflated with screen as parent but not attached, so the root gets RelativeLayout params
        // with margins before addView attaches it.
        style = (VideoStyle) LayoutInflater.from(locker).inflate(layout, screen, false);
        screen.addView(style);
        main = style.findViewById(R.id.mainContent);
    }

    /**
     * Runs main-looper tasks due within the next second of Robolectric's clock, enough for the
     * show and move transitions the tests wait on.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void pluginGivesLayoutVideoGotoTypeAndVersion() {
        assertEquals("layout_style", plugin.getStyleLayout());
        assertTrue(plugin.getVideoLayout(locker) instanceof LiveScreenView);
        assertEquals(GotoType.GOTO_WEATHER, plugin.getGotoType());
        assertEquals(1, plugin.getPluginVersion());
    }

    @Test
    public void styleShowsMovesRestoresHidesAndFollowsSearchBar() {
        // Before any show call the content starts invisible.
        idle();
        assertEquals(View.INVISIBLE, main.getVisibility());
        style.onCoverStartShow();
        idle();
        assertEquals(View.VISIBLE, main.getVisibility());
        // Full size and opacity once the entrance has run.
        assertEquals(1f, main.getScaleX(), 1e-3f);
        assertEquals(1f, main.getAlpha(), 1e-3f);
        style.moveToTop(true);
        idle();
        // Moving to the top halves the vertical scale; restoring brings it back to 1.
        assertEquals(0.5f, main.getScaleY(), 1e-3f);
        style.restoreFromTop(true);
        idle();
        assertEquals(1f, main.getScaleY(), 1e-3f);
        style.onCoverStopShow();
        // Hiding takes effect at once, with no looper idle.
        assertEquals(View.INVISIBLE, main.getVisibility());
        style.adjustPositionBySearchBar(77);
        assertEquals(77, ((ViewGroup.MarginLayoutParams) style.getLayoutParams()).topMargin);
        float density = locker.getResources().getDisplayMetrics().density;
        // Expected to be 48 dp in pixels, e.g. density 2.0 gives 48 * 2.0 = 96.
        assertEquals(Math.round(48 * density), style.getTopOffset());
    }

    /**
     * Once at the top, a later show does not restart the entrance, stopping the show does not hide
     * the content, and the search-bar margin stays 0.
     */
    @Test
    public void atTopNoEntranceNoHideNoMargin() {
        style.onCoverStartShow();
        style.moveToTop(false);
        idle();
        // the pending entrance was cancelled by the move
        assertEquals(0.5f, main.getScaleX(), 1e-3f);
        style.onCoverStartShow();
        idle();
        assertEquals(0.5f, main.getScaleX(), 1e-3f);
        style.onCoverStopShow();
        assertEquals(View.VISIBLE, main.getVisibility());
        style.adjustPositionBySearchBar(77);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) style.getLayoutParams()).topMargin);
    }

    @Test
    public void widgetsShowTimeWeatherTextAndIcon() {
        ViewGroup g = (ViewGroup) main;
        // The layout is expected to hold the time, icon and weather text widgets as mainContent's
        // first three children, in that order.
        TimeWidget time = (TimeWidget) g.getChildAt(0);
        WeatherIconWidget icon = (WeatherIconWidget) g.getChildAt(1);
        WeatherTextWidget weather = (WeatherTextWidget) g.getChildAt(2);
        // assertSame proves the widget's typeface is the cached instance, not a fresh copy.
        assertSame(TypefaceCache.getTypeface(locker, FONT), time.getTypeface());

        Bundle b = new Bundle();
        // One bundle carries the keys for all three widgets and is handed to each.
        b.putString("key.date.settime", "10:42");
        b.putString("key.weather.settemperature", "21° Sunny");
        b.putInt("key.weather.seticon", R.drawable.blur_wallpaper);
        time.onUpdate(b);
        weather.onUpdate(b);
        icon.onUpdate(b);
        assertEquals("10:42", time.getText().toString());
        // Out of "21° Sunny" only "Sunny" is expected on screen.
        assertEquals("Sunny", weather.getText().toString());
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);

        // Neither a single word nor an empty value replaces the text already shown.
        for (String t : new String[] {"Rain", ""}) {
            b.putString("key.weather.settemperature", t);
            weather.onUpdate(b);
            assertEquals("Sunny", weather.getText().toString());
        }
        // An icon value other than the drawable id used above is expected to come out as an
        // IconDrawable glyph with a typeface set.
        b.putInt("key.weather.seticon", 0x2600);
        icon.onUpdate(b);
        IconDrawable glyph = (IconDrawable) icon.getDrawable();
        assertNotNull(glyph.getPaint().getTypeface());
        // a tint mutates the drawable, which must keep its glyph's typeface
        icon.setImageTintList(ColorStateList.valueOf(Color.RED));
        assertNotNull(((IconDrawable) icon.getDrawable()).getPaint().getTypeface());
    }

    @Test
    public void iconSizeAndPaddingComeFromTheLayout() {
        // Built from attributes alone: icon set 1, wrap_content width, 40 px height and 5 px
        // padding on every side.
        WeatherIconWidget icon = new WeatherIconWidget(locker, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.iconSet, "1")
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "40px")
                .addAttribute(android.R.attr.padding, "5px").build());
        icon.setIcon(0x2600);
        IconDrawable glyph = (IconDrawable) icon.getDrawable();
        // No intrinsic width (-1) under wrap_content, while the intrinsic height follows the 40 px
        // layout height.
        assertEquals(-1, glyph.getIntrinsicWidth());
        assertEquals(40, glyph.getIntrinsicHeight());
        glyph.setBounds(0, 0, 40, 40);
        // Text size fills the height left inside the padding: 40 - 5 - 5 = 30.
        assertEquals(30f, glyph.getPaint().getTextSize(), 1e-3f);
    }

    /**
     * Lays the view out at 400 x 200, draws it into a bitmap and scans rows from the top,
     * returning the first row holding a pixel with alpha above 128, or -1 when nothing is drawn.
     */
    private static int inkTop(TextView v) {
        // Forces a fresh measure and layout after text, size or gravity changes.
        v.requestLayout();
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 400, 200);
        Bitmap bm = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 400; x++)
                if (Color.alpha(bm.getPixel(x, y)) > 128) return y;
        return -1;
    }

    @Test
    public void fixAlignMovesCenteredTextUp() {
        // The inflated widget carries the layout's settings; plain is built in code with the same
        // typeface and size, so any drawing difference comes from those settings.
        TimeWidget fixed = (TimeWidget) ((ViewGroup) main).getChildAt(0);
        TimeWidget plain = new TimeWidget(locker);
        plain.setTypeface(fixed.getTypeface());
        plain.setTextSize(0, fixed.getTextSize());
        for (TimeWidget w : new TimeWidget[] {fixed, plain}) {
            w.setText("--:--");
            w.setGravity(Gravity.CENTER);
        }
        int plainTop = inkTop(plain);
        // Centered in 200 px, the ink begins below the top row.
        assertTrue(plainTop > 0);
        int ft = inkTop(fixed);
        // With the same centered text the inflated widget's ink starts higher.
        assertTrue(ft < plainTop);

        plain.setGravity(Gravity.TOP);
        fixed.setGravity(Gravity.TOP);
        // Under top gravity both draw at the same height, so the shift applies only to centered
        // text.
        assertEquals(inkTop(plain), inkTop(fixed));
    }

    @Test
    public void transparentTextIsCutOutOfBackground() {
        // cut draws fully transparent text on green; ref draws the same text in black on green and
        // later serves as the mask.
        ThemeTextView cut = new ThemeTextView(locker);
        ThemeTextView ref = new ThemeTextView(locker);
        ColorDrawable refBg = new ColorDrawable(Color.GREEN);
        ref.setBackground(refBg);
        ref.setTextColor(Color.BLACK);
        cut.setBackground(new ColorDrawable(Color.GREEN));
        cut.setTextColor(0);
        for (TextView v : new TextView[] {cut, ref}) {
            v.setText("MW");
            v.setTextSize(0, 60);
            // Called only to lay out and draw both views at 400 x 200; the returned row is unused.
            inkTop(v);
        }
        // Opaque text leaves the background drawable untouched.
        assertSame(refBg, ref.getBackground());
        // With transparent text the background is expected to become a bitmap with the glyphs cut
        // out.
        Bitmap out = ((BitmapDrawable) cut.getBackground()).getBitmap();
        Bitmap mask = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ref.draw(new Canvas(mask));
        int glyph = 0;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 400; x++) {
                int m = mask.getPixel(x, y);
                // Only exact black and green are compared; anti-aliased edge pixels match neither
                // and are skipped.
                if (m == Color.BLACK) {
                    glyph++;
                    assertEquals(0, Color.alpha(out.getPixel(x, y)));
                } else if (m == Color.GREEN) {
                    assertEquals(Color.GREEN, out.getPixel(x, y));
                }
            }
        }
        // More than 100 glyph pixels shows the loop compared real text, not an empty mask.
        assertTrue(glyph > 100);
    }
}
