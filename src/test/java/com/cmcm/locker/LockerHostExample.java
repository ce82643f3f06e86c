/*
 * Drives a plug-in as a host would, inside Robolectric, against a local StandInServer serving
 * stubs/video. It loads StylePlugin by class name, places the video view under the inflated style,
 * and runs the style's cover, mini and restore animations. It then sends one bundle of widget
 * values, plays the video, prints the view tree and writes a picture of the screen to
 * target/style.png. Each step idles the main looper so posted work and animations finish before
 * the next step reads state.
 */
package com.cmcm.locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.plug.livescreensdk.widget.LiveScreenView;
import com.cmcm.style.video.model.IBaseWidget;
import com.cmcm.style.video.model.IPlugin;
import com.cmcm.style.video.widget.BaseStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * Plays the locker's part, and no more: loads the plug-in by name, shows its style and video, and
 * feeds its widgets. Not a test: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockerHostExample {

    @Test
    public void host() throws Exception {
        // The server serves files from stubs/video and is given target/uploads. It is stopped in
        // finally, so a failing step still shuts it down.
        StandInServer server = new StandInServer(new File("stubs/video"), new File("target/uploads"));
        server.start();
        try {
            Activity locker = Robolectric.buildActivity(Activity.class).setup().get();
            // Loaded by name through reflection, so the host needs only the IPlugin interface, and
            // the class needs a public no-argument constructor.
            IPlugin plugin = (IPlugin) Class.forName("com.cmcm.style.video.StylePlugin").newInstance();
            System.out.println("Plug-in version " + plugin.getPluginVersion() + ", goto type " + plugin.getGotoType()
                    + ", style layout " + plugin.getStyleLayout());

            RelativeLayout screen = new RelativeLayout(locker);
            locker.setContentView(screen);
            View video = plugin.getVideoLayout(locker);
            // -1 is MATCH_PARENT for both sides, so the video fills the screen. The style, added
            // next, is drawn on top of it.
            screen.addView(video, new RelativeLayout.LayoutParams(-1, -1));
            // The layout is found by its name in the host's resources. An unknown name gives 0,
            // and the inflate below then throws.
            int layout = locker.getResources().getIdentifier(plugin.getStyleLayout(), "layout", locker.getPackageName());
            // The screen is passed as parent only for layout params; the view is not attached here
            // and is added on the next line.
            BaseStyle style = (BaseStyle) LayoutInflater.from(locker).inflate(layout, screen, false);
            screen.addView(style);

            style.onCoverStartShow();
            // Two seconds of looper time let the cover animation finish before the values are
            // sent.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Bundle values = new Bundle();
            values.putString("key.date.settime", "10:42");
            values.putString("key.weather.settemperature", "21° Sunny");
            values.putInt("key.weather.seticon", 0x2600);
            // update hands this same bundle to every IBaseWidget anywhere in the style's tree.
            update(style, values);
            System.out.println("Top offset " + style.getTopOffset());
            style.moveToTop(true);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // getChildAt(0) is the style's first child; its scaleX shows how far the mini form
            // shrank once the animation has idled.
            System.out.println("Moved to mini: scale " + style.getChildAt(0).getScaleX());
            style.restoreFromTop(true);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            System.out.println("Restored: scale " + style.getChildAt(0).getScaleX());

            ((LiveScreenView) video).play();
            // Three rounds of a real 100 ms sleep followed by an idle give the player's own
            // threads time to post back to the paused main looper.
            for (int i = 0; i < 3; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Video " + (((LiveScreenView) video).isInit() ? "started" : "not started"));
            print(screen, "  ");

            // Measured and laid out by hand at exactly 320 by 470, as no window does it here, so
            // the draw below has real bounds.
            screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 320, 470);
            Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
            // Filled first, so any area the views leave transparent shows a solid colour in the
            // picture.
            bitmap.eraseColor(0xFF37475A);
            // A software canvas cannot draw the video's TextureView: leave it out of the picture.
            video.setVisibility(View.INVISIBLE);
            screen.draw(new Canvas(bitmap));
            // target/ must already exist, because FileOutputStream does not create folders.
            try (FileOutputStream out = new FileOutputStream("target/style.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/style.png");
            ((LiveScreenView) video).release();
        } finally {
            server.stop();
        }
    }

    /**
     * A depth-first walk. A view can be both a widget and a group, so both checks run on it.
     */
    private static void update(View view, Bundle values) {
        if (view instanceof IBaseWidget) {
            ((IBaseWidget) view).onUpdate(values);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                update(((ViewGroup) view).getChildAt(i), values);
            }
        }
    }

    private static void print(View view, String indent) {
        // Text views show their text in quotes. Any view not VISIBLE, whether INVISIBLE or GONE,
        // is marked hidden, as the video is once it has been set invisible.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + text + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
