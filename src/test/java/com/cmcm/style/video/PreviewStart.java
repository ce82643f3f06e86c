/*
 * Boots PreviewActivity under Robolectric with native graphics while a StandInServer serves
 * stubs/video and keeps uploads in target/uploads, then prints what came up. start finds the
 * LiveScreenView, hooks a RecordingListener that appends each player state to the shared states
 * list, drives the lifecycle to visible and drains the main looper. It then prints the view tree,
 * the playback flag, a state summary, the app's files and a PNG screenshot, and last tears the
 * activity down and prints the final two states.
 */
package com.cmcm.style.video;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.plug.livescreensdk.player.VideoStateListener;
import com.cmcm.plug.livescreensdk.widget.LiveScreenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Starts the app and its preview screen as Android would, with the stand-in server as the video
 * host, and prints what the screen shows. Not a test: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewStart {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/video"), new File("target/uploads"));
        server.start();
        try {
            // Only create and start run here, so the view tree exists and the LiveScreenView can
            // be found before resume.
            ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).create().start();
            LiveScreenView video = find(controller.get().getWindow().getDecorView(), LiveScreenView.class);
            // Attached before postCreate, resume and visible, so any state reported from then on
            // is recorded.
            video.setStateListener(new RecordingListener());
            controller.postCreate(null).resume().visible();
            // Five rounds of a 100 ms sleep then draining the main looper, about half a second in
            // all, let work done on other threads post its results and have them run.
            for (int i = 0; i < 5; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = controller.get().getWindow().getDecorView();
            System.out.println("Screen:");
            print(root, "  ");
            System.out.println("Video playing: " + video.isPlaying());
            // Counts completions; the print shows at most the first 12 states, Math.min keeping
            // subList in range when fewer were recorded.
            int completed = java.util.Collections.frequency(states, "completed");
            System.out.println("Player states: " + states.subList(0, Math.min(12, states.size())) + " ... "
                    + completed + " times completed and repeated");
            System.out.println("Files: " + java.util.Arrays.toString(controller.get().getFilesDir().list()));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // A software canvas cannot draw a TextureView's frames: leave it out of the picture.
            View texture = video.getChildAt(0);
            // Hidden only for this one draw, then made visible again so the activity is unchanged
            // for teardown.
            texture.setVisibility(View.INVISIBLE);
            root.draw(new Canvas(bitmap));
            texture.setVisibility(View.VISIBLE);
            try (FileOutputStream out = new FileOutputStream("target/preview.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/preview.png");
            controller.pause().stop().destroy();
            // Drains the looper so callbacks posted by pause, stop and destroy run before the last
            // two states are printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("After pause and destroy: " + states.subList(states.size() - 2, states.size()));
        } finally {
            // In finally so the server stops even when a step above throws.
            server.stop();
        }
    }

    /**
     * Prints one line per view, depth first, each child two spaces deeper than its parent: class
     * name, resource entry name only when an id is set, quoted text for TextViews, then laid-out
     * width x height.
     */
    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Depth-first search in child order returning the first view, the root included, that is an
     * instance of type, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Filled by RecordingListener in callback order and read by start; an instance field so the
     * inner listener can reach it.
     */
    private final List<String> states = new ArrayList<>();

    private class RecordingListener implements VideoStateListener {
        @Override
        public void onPreparing() {
            states.add("preparing");
        }

        @Override
        public void onBuffering() {
            states.add("buffering");
        }

        @Override
        public void onPlaying() {
            states.add("playing");
        }

        @Override
        public void onPaused() {
            states.add("paused");
        }

        @Override
        public void onCompleted() {
            states.add("completed");
        }

        @Override
        public void onReleased() {
            states.add("released");
        }
    }
}
